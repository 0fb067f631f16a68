/*
 * Shows a list of privacy policy options and opens the matching link in the browser when a row is
 * tapped. Labels and URLs come from two separate string-array resources that are matched only by
 * position, so both arrays must keep the same length and order.
 */
package app.taltalix.activities

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.ArrayAdapter
import android.widget.ListView
import app.taltalix.R
import org.jetbrains.anko.browse

class PrivacyPolicyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Read once here and captured by the click listener, so the tapped row index indexes
        // straight into this array; a shorter array than the options list throws on the extra
        // rows.
        val policyLinks = resources.getStringArray(R.array.privacy_policy_links)
        val policyOptions = findViewById<ListView>(R.id.privacy_policy_list)
        policyOptions.adapter = ArrayAdapter.createFromResource(this, R.array.privacy_policy_options,
                android.R.layout.simple_list_item_1)

        policyOptions.setOnItemClickListener({
            // position is the tapped row, used directly as an index into policyLinks.
            _, _, position, _ ->  browse(policyLinks[position], false)
        })
    }

    /**
     * The activity is finished before returning false, so Up always closes the screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return false
    }
}
