// Stand-in for the key holder library (com.androidlib.folder): it holds no keys, so each call returns null.
package com.androidlib.folder

class Home {
    fun strone(): String? = null
    fun strtwo(): String? = null
    fun strthree(): String? = null
    fun strfor(): String? = null
}
