/*
 * Builds a collapsible help list from the bundled asset help/help-info.json. Each object in its
 * "help-menu-list" array becomes an inflated help_item, with a button labelled by "id" and a
 * detail text from "text", added to the help_lo_id layout. Clicking a button shows that item's
 * detail and hides whichever detail was open, tracked in the static selectedView; clicking the
 * open item's button again closes it. A read or JSON error is logged and stops the build, keeping
 * the items already added. The action bar's Up button closes the activity.
 */
package com.zalvafen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvafen.tanpura.trial.R;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpActivity extends AppCompatActivity {
    /**
     * The item view whose detail is open, or null; being static, it is shared by every
     * HelpActivity instance.
     */
    static View selectedView;
    static int selectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() must return non-null here, since the result is used without a
        // check.
        actionBar.setDisplayHomeAsUpEnabled(true);

        try {
            InputStream jsonInputStream = getAssets().open("help/help-info.json");
            // The buffer is sized from available() and filled by a single read call.
            int size = jsonInputStream.available();
            byte[] buffer = new byte[size];
            jsonInputStream.read(buffer);
            jsonInputStream.close();

            String helpJson = new String(buffer, "UTF-8");
            JSONObject helpInfos = new JSONObject(helpJson);
            JSONArray helpInfoJsonArray = helpInfos.getJSONArray("help-menu-list");

            String[] itemIds = new String[helpInfoJsonArray.length()];
            String[] itemDetails = new String[helpInfoJsonArray.length()];
            LinearLayout layout = (LinearLayout)findViewById(R.id.help_lo_id);
            for (int index = 0; index < helpInfoJsonArray.length(); index ++) {
                JSONObject jsonObject = helpInfoJsonArray.getJSONObject(index);
                // getString throws when "id" or "text" is missing, which jumps to the catch and
                // leaves the earlier items in place.
                itemIds[index] = jsonObject.getString("id");
                itemDetails[index] = jsonObject.getString("text");
                View item = LayoutInflater.from(this).inflate(R.layout.help_item, null);
                Button itemButton = (Button) item.findViewById(R.id.help_item_button);
                itemButton.setText(itemIds[index]);
                // The tag holds the whole item view, so the listener can reach this item's detail
                // TextView from the clicked button.
                itemButton.setTag(item);
                TextView detail = (TextView)item.findViewById(R.id.help_text_id);
                detail.setText(itemDetails[index]);
                layout.addView(item);

                // Reset on every pass, so after the loop no item counts as open.
                selectedView = null;
                itemButton.setOnClickListener(new Button.OnClickListener() {
                    int toggle = 1;

                    @Override
                    public void onClick(View v) {
                        // Closes the open detail first, whichever button was clicked.
                        if (selectedView != null) {
                            TextView textView = (TextView) selectedView.findViewById(R.id.help_text_id);
                            textView.setVisibility(View.GONE);
                        }

                        View newView = (View)((Button)v).getTag();
                        // The same button clicked twice leaves its detail hidden and clears the
                        // selection. For example, clicking A opens A, clicking B closes A and
                        // opens B, and clicking B again leaves none open.
                        if (selectedView == newView) {
                            TextView textView = (TextView) selectedView.findViewById(R.id.help_text_id);
                            textView.setVisibility(View.GONE);
                            newView = null;
                        }
                        else {
                            TextView textView = (TextView) newView.findViewById(R.id.help_text_id);
                            textView.setVisibility(View.VISIBLE);
                        }
                        selectedView = newView;

                    }
                });


            }


        }
        catch(Exception e) {
            Log.e ("HelpActivity", "Error reading the asset json file ["+e.getLocalizedMessage ()+"]");
        }
    }



    @Override
    public  boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate arrives as android.R.id.home.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
