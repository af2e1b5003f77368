/*
 * Lists subscription products from Play Billing ProductDetails as selectable rows and reports taps
 * through RecycleViewInterface. Each bound row shows the product description and the formatted
 * price of the first pricing phase of its first offer. selectedPosition holds the single checked
 * row. A tap moves that selection, rebinds the old and new rows and passes the new position to
 * onItemClick.
 */
package com.obtetec.recognizer.Class

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.ProductDetails
import com.obtetec.recognizer.Helpers.RecycleViewInterface
import com.obtetec.recognizer.R

class SubscriptionAdapter(var context: Context,
                          private var productDetailsList: List<ProductDetails>,
                          private var recycleViewInterface: RecycleViewInterface
) : RecyclerView.Adapter<SubscriptionAdapter.ProductDetailsViewHolder>() {

    /**
     * Starts at 0, so the first row is checked before any tap.
     */
    private var selectedPosition: Int =0

    inner class ProductDetailsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var price: TextView
        var type: TextView
        var checkBoxBtn: AppCompatCheckBox
        var check: RadioButton? = null
        var promoCta: TextView

        init {
            price = itemView.findViewById(R.id.price)
            type = itemView.findViewById(R.id.type)
            checkBoxBtn = itemView.findViewById(R.id.checkbox)
            promoCta = itemView.findViewById(R.id.promo)
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductDetailsViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.sub_item, parent, false)
        return ProductDetailsViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ProductDetailsViewHolder, position: Int) {
        if (productDetailsList.isNotEmpty()) {
            // Binds only positions inside the list. When a product has no subscription offers,
            // nothing is set, so the holder keeps whatever it showed before.
            if (position<productDetailsList.size) {
                val productDetails = productDetailsList[position]
                val subscriptionOfferDetails = productDetails.subscriptionOfferDetails
                if (subscriptionOfferDetails != null) {
                    val offerDetails = subscriptionOfferDetails.firstOrNull()
                    if (offerDetails != null) {

                        holder.type.text = productDetails.description
                        // Falls back to an empty price when the first offer has no pricing phases.
                        holder.price.text = offerDetails.pricingPhases.pricingPhaseList.firstOrNull()?.formattedPrice ?: ""



                        // Only the row at adapter position 2, the third row, shows the promo text.
                        holder.promoCta.visibility = if (holder.adapterPosition == 2) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }

                        // Exactly one row is checked, the one whose adapter position equals
                        // selectedPosition.
                        holder.checkBoxBtn.isChecked = holder.adapterPosition == selectedPosition


                        // Example: with row 0 selected, tapping row 1 sets selectedPosition to 1
                        // and rebinds rows 0 and 1, so row 0 unchecks and row 1 checks. The old
                        // value has to be saved before the overwrite, or the previously checked
                        // row would never be redrawn.
                        holder.itemView.setOnClickListener {
                            val prevSelectedPosition = selectedPosition
                            selectedPosition = holder.adapterPosition
                            notifyItemChanged(prevSelectedPosition)
                            notifyItemChanged(selectedPosition)
                            // Passes the adapter position, not a product, so the receiver has to
                            // index its own product list.
                            recycleViewInterface.onItemClick(selectedPosition)
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return productDetailsList.size
    }






}
