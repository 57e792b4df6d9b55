/*
 * Shows checkboxes for two groups of TV channels and lets the user mark favorites for a contact.
 * It posts the contact id, with this fragment's tag as app id, to the server and checks the boxes
 * whose tags match the returned channel codes. The list is revealed only when the reply is usable.
 * One shared listener keeps checkedCount in step with the boxes and undoes any check that would go
 * past three. Save broadcasts the checked codes locally as the new settings.
 */
package com.jaltabex.oscarjunior.appdialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jaltabex.oscarjunior.R;
import com.jaltabex.oscarjunior.SocketConnectionService;

import java.util.ArrayList;

/**
 * Dialog which allows user to set Oscar's favorite TV channels
 */
public class TvAppSettingsDialog extends DialogFragment {

    private final static String KEY_CONTACT_ID = "key.contact.id";

    private String contactId;
    /**
     * Set when the request fails or the reply lacks prefs; while set, Save sends nothing.
     */
    private boolean loadingErrorOccured = false;

    /**
     * Number of checked boxes, kept only by checkedListener, with a cap of three.
     */
    private int checkedCount = 0;
    /**
     * Every channel checkbox, CZ list first and then US; Save walks them in this order.
     */
    private ArrayList<CheckBox> checkBoxes;

    public static TvAppSettingsDialog newInstance(String contactId) {
        TvAppSettingsDialog fragment = new TvAppSettingsDialog();
        Bundle args = new Bundle();
        args.putString(KEY_CONTACT_ID, contactId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_app_settings_tv, null);

        final LinearLayout channelListCZ = (LinearLayout) view.findViewById(R.id.checkboxes_cz);
        final LinearLayout channelListUS = (LinearLayout) view.findViewById(R.id.checkboxes_us);

        checkBoxes = new ArrayList<>();
        // Every child of both lists is cast to CheckBox, so these layouts may hold only
        // checkboxes, each tagged with its channel code as a string.
        for (int i = 0; i < channelListCZ.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) channelListCZ.getChildAt(i);
            checkBoxes.add(checkBox);
        }
        for (int i = 0; i < channelListUS.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) channelListUS.getChildAt(i);
            checkBoxes.add(checkBox);
        }

        // Attached before loading, so boxes checked from the server reply are counted too, and a
        // reply with more than three known codes leaves only the first three found checked.
        for(int i = 0; i < checkBoxes.size(); i++) {
            checkBoxes.get(i).setOnCheckedChangeListener(checkedListener);
        }

        final ProgressBar loader = (ProgressBar) view.findViewById(R.id.app_settings_loader);
        final ScrollView body = (ScrollView) view.findViewById(R.id.app_settings_body);


        // Request body is {"id": contact id, "appid": this fragment's tag}; the same tag is the
        // app id in the Save broadcast.
        JsonObject data = new JsonObject();
        data.addProperty("id",contactId);
        data.addProperty("appid",getTag());

        Ion.with(getActivity())
                .load(SocketConnectionService.getHost() + "settings/app/mobile")
                .setJsonObjectBody(data)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if(e != null) {
                            e.printStackTrace();
                            loadingErrorOccured = true;
                        } else {
                            Log.d("TEST",result.toString());
                            // The reply is expected as {"prefs":{"channels":[codes...]}}. A reply
                            // without prefs is a failed load; prefs without channels means none saved.
                            JsonObject prefs = result.getAsJsonObject("prefs");
                            JsonArray channels = prefs == null ? null : prefs.has("channels") ? prefs.getAsJsonArray("channels") : new JsonArray();

                            if (channels != null) {
                                for (int i = 0; i < channels.size(); i++) {
                                    int channelCode = channels.get(i).getAsInt();
                                    // Codes are matched to tags as decimal strings, so code 12
                                    // finds the box tagged "12", looked up in the CZ list first
                                    // and then in US. A code with no box is skipped.
                                    CheckBox checkBox = (CheckBox) channelListCZ.findViewWithTag(Integer.toString(channelCode));
                                    if (checkBox == null) {
                                        checkBox = (CheckBox) channelListUS.findViewWithTag(Integer.toString(channelCode));
                                    }
                                    if (checkBox != null) {
                                        checkBox.setChecked(true);
                                    }
                                }
                                // Only this branch reveals the list, which Save requires.
                                loader.setVisibility(View.GONE);
                                body.setVisibility(View.VISIBLE);
                            } else {
                                loadingErrorOccured = true;
                            }
                        }
                    }
                });

        builder.setView(view);
        builder.setTitle(getResources().getString(R.string.settings_of) + " " + getResources().getString(R.string.app_tv));

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Saves the codes of the checked boxes in list order, CZ first, as
                // {"channels":[...]}. An empty array is sent when none are checked. Nothing is sent
                // before the saved channels are shown, so they cannot be overwritten unseen.
                if(!loadingErrorOccured && body.getVisibility() == View.VISIBLE) {
                    JsonArray channels = new JsonArray();

                    for(int i = 0; i < checkBoxes.size(); i++) {
                        if(checkBoxes.get(i).isChecked()) {
                            // Turns the tag string back into the int code, so "12" becomes 12.
                            int channelCode = Integer.parseInt((String)checkBoxes.get(i).getTag());
                            JsonPrimitive elm = new JsonPrimitive(channelCode);
                            channels.add(elm);
                        }
                    }
                    JsonObject prefs = new JsonObject();
                    prefs.add("channels",channels);

                    Intent broadcastIntent = new Intent("updateAppSettings");
                    broadcastIntent.putExtra("appid", getTag());
                    broadcastIntent.putExtra("id", contactId);
                    broadcastIntent.putExtra("prefs", prefs.toString());

                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
                }
            }
        });

        // Cancel just closes the dialog, dropping any changed checks.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }

    /**
     * Runs before onCreateDialog, so contactId is set before the request body is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            contactId = getArguments().getString(KEY_CONTACT_ID);
        }
    }


    /**
     * Example: with three boxes checked, checking a fourth finds checkedCount at 3, so that box is
     * unchecked again and the count stays 3. Unchecking any box then brings the count to 2 and
     * frees a slot.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                if(checkedCount >= 3) {
                    // setChecked from within this listener does not call it again
                    buttonView.setChecked(false);
                } else {
                    checkedCount++;
                }
            } else {
                checkedCount--;
            }
        }
    };
}
