/*
 * Shows one help topic. onCreate reads a string resource id from the launching intent under
 * ARG_HELP_ID; once views are bound, init renders that string as HTML in the text view, and home
 * closes the screen.
 */
package com.selvavex.android.client;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import com.selvavex.android.util.Ln;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_help)
public class HelpActivity extends SelvavexBaseActivity {
    public static final String ARG_HELP_ID = "help_topic";

    /**
     * Stays -1 until onCreate; an intent without the extra gives 0.
     */
    int textResourceId = -1;

    @ViewById(R.id.help_text) TextView helpText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, "Help", true);

        // Read the id of the help text resource from the intent
        textResourceId = getIntent().getIntExtra(ARG_HELP_ID, 0);
        Ln.d("Extra id is " + textResourceId);

    }

    @AfterViews
    void init() {
        Ln.d("Extra id is " + textResourceId);
        if (helpText != null) {
            // Html.fromHtml turns the markup stored in the resource into styled text.
            helpText.setText(Html.fromHtml(getString(textResourceId)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
        // Home finishes this activity, returning to the previous screen.
        case android.R.id.home:
            finish();
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;

        }

        return handled;
    }
}
