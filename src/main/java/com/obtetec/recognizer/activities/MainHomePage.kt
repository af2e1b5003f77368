/*
 * Opens the home page by passing splashPr to homePageHandling.
 */
package com.obtetec.recognizer.activities

suspend fun Main.openHomePage() {
    homePageHandling(splashPr)
}
