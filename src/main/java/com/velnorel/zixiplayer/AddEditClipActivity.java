/*
 * Shows a form for a clip's name, URL, password, decryption key and latency, filled from the
 * starting intent's RE_* extras. On the commit menu action it checks the decryption key and, if
 * valid, returns every field under the same RE_* keys with RESULT_OK before finishing. The
 * RE_DB_ID value is passed through unchanged so the caller can tell which record the result
 * belongs to. The up action finishes without a result.
 */
package com.velnorel.zixiplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.velnorel.zixiplayer.ui.utils.C;

public class AddEditClipActivity extends AppCompatActivity
{
    /**
     * Result codes of validateInput; only OK lets the commit action set a result and finish.
     */
    private static final int OK = 0;
    private static final int BAD_INPUT = 1;
    private static final int BAD_LENGTH = 2;

    // Views
    // ------------------------
    private Toolbar toolbar;
    private TextInputEditText urlInputText;
    private TextInputEditText nameInputText;
    private TextInputEditText passwordInputText;
    private TextInputEditText decryptionKeyInputText;
    private Spinner latencySpinner;
    private LinearLayout rootLayout;
    private ArrayAdapter<String> latenciesAdapter;
    /**
     * Id read from the RE_DB_ID extra and returned unchanged in the result; -1 when the activity
     * was started with no extras.
     */
    private int dbId;

    /**
     * Accepts only hexadecimal digits in either case: '7', 'b' and 'E' pass, while 'g' and '-'
     * fail.
     */
    private static boolean charIsValidDecKeyChar(char c)
    {
        return  (c >= '0' && c <= '9') || ( c >= 'a' && c <= 'f') || ( c >= 'A' && c <= 'F');
    }

    /**
     * Checks only the decryption key, and an empty key returns OK. Length is tested before
     * content, so a 10-character key of 'z's gives BAD_LENGTH, while a 32-character key containing
     * one 'x' gives BAD_INPUT.
     */
    private int validateInput()
    {
        final String decKey = decryptionKeyInputText.getText().toString();
        if (decKey != null && !decKey.equalsIgnoreCase("")) {
            final int L = decKey.length();
            if (L == 32 || L == 48 || L == 64) {
                boolean ok = true;
                // The loop condition stops at the first non-hex character, because ok turns false
                // there.
                for (int i = 0; ok && i < L; i++) {
                    final char c = decKey.charAt(i);
                    ok &= charIsValidDecKeyChar(c);
                }
                if (ok) {
                    return OK;
                } else {
                    return BAD_INPUT;
                }
            } else {
                return BAD_LENGTH;
            }
        }
        return OK;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // A valid commit breaks out to finish(); an invalid one shows a message and returns true,
        // so the form stays open for the key to be corrected.
        switch ( item.getItemId()) {
            case R.id.insert_add_commit:
                final int error = validateInput();
                if (error == OK) {
                    setOkResult();
                    break;
                } else {
                    if (error == BAD_LENGTH) {
                        Snackbar.make(rootLayout, "Decryption key must be 32/48/64 chars long", Snackbar.LENGTH_SHORT).show();
                    }  else if (error == BAD_INPUT) {
                        Snackbar.make(rootLayout, "Only alphanumeric [a-f, A-F, 0-9] characters are allowed", Snackbar.LENGTH_SHORT).show();
                    }
                    return true;
                }

            // Up navigation finishes without calling setResult, so the caller receives the default
            // RESULT_CANCELED.
            case android.R.id.home:
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        finish();
        return true;
    }

    /**
     * Uses the same RE_* keys that onCreate reads, so a caller can fill the form and read the
     * result with one set of keys.
     */
    private void setOkResult()
    {
        Intent i = new Intent();
        i.putExtra("RE_ClipName", nameInputText.getText().toString());
        i.putExtra("RE_ClipUrl", urlInputText.getText().toString());
        i.putExtra("RE_DecKey", decryptionKeyInputText.getText().toString());
        i.putExtra("RE_Password", passwordInputText.getText().toString());

        // An ArrayAdapter's item id is its position, so the selected position is used directly as
        // the index into C.LATENCIES_MS.
        final int latId = (int)latencySpinner.getSelectedItemId();
        i.putExtra("RE_ClipLatency", C.LATENCIES_MS[latId]);
        i.putExtra("RE_DB_ID", this.dbId);

        setResult(RESULT_OK, i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_insert_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        C.initializeFabric(this);
        setContentView(R.layout.activity_add_edit_clip);
        rootLayout = findViewById(R.id.add_edit_clip_known_universe);

        this.toolbar = (Toolbar) findViewById(R.id.the_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get views  --
        latencySpinner = (Spinner) findViewById(R.id.add_clip_fragment_latency_selector);
        urlInputText = (TextInputEditText) findViewById(R.id.add_clip_fragment_text_url_edit);
        nameInputText = (TextInputEditText) findViewById(R.id.add_clip_fragment_text_name_edit);
        passwordInputText = (TextInputEditText) findViewById(R.id.add_clip_fragment_text_password_edit);
        decryptionKeyInputText = (TextInputEditText) findViewById(R.id.add_clip_fragment_decryption_key_edit);

        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.item_latency_spinner, C.LATENCIES_STR_MS);
        latencySpinner.setAdapter(adapter);

        // Get args
        // ------------
        int latency = 2000;

        String url = "";
        String name = "";
        String pass = "";
        String dec_key = "";
        // A key missing from the bundle yields null from getString and 0 from getInt.
        if (getIntent().getExtras() != null) {
            final Bundle extras = getIntent().getExtras();
            name = extras.getString("RE_ClipName");
            url = extras.getString("RE_ClipUrl");
            latency = extras.getInt("RE_ClipLatency");
            pass = extras.getString("RE_Password");
            dec_key = extras.getString("RE_DecKey");

            this.dbId = extras.getInt("RE_DB_ID");
        } else {
            this.dbId = -1;
        }
        // -----------

        urlInputText.setText(url);
        passwordInputText.setText(pass);
        decryptionKeyInputText.setText(dec_key);
        nameInputText.setText(name);

        // Maps the stored latency back to a spinner position, so editing opens with the saved
        // choice selected.
        int id = C.idFromLatency(latency);
        latencySpinner.setSelection(id);
    }
}
