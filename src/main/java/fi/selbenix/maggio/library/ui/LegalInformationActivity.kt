/*
 * Shows a screen whose single TextView holds the text of the raw licenses resource.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.widget.TextView

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.startLaunchActivityIfNeeded
import fi.selbenix.richiekit.Helpers

public class LegalInformationActivity : OrientationControlActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate and gets the saved state.
        startLaunchActivityIfNeeded(savedInstanceState)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.m_activity_legal_information)
        val textView = findViewById<TextView>(R.id.legalInformationTextView)!!

        // The whole resource is loaded as one string when the activity is created.
        textView.text = Helpers.loadRawStringResource(this, R.raw.licenses)
    }
}
