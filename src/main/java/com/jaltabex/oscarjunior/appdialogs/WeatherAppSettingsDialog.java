/*
 * Shows a dialog for editing the weather app's city setting for one contact. It fetches the saved
 * prefs from the server, fills the city field and reveals the form, then on Save broadcasts the
 * edited prefs inside the app. The contact id comes in through the fragment arguments and is read
 * in onCreate, which the fragment lifecycle runs before onCreateDialog builds the request. The
 * fragment's tag serves as the app id in both the request and the broadcast. The loading-error
 * flag is shared between the async load callback and the Save handler.
 */
package com.jaltabex.oscarjunior.appdialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jaltabex.oscarjunior.R;
import com.jaltabex.oscarjunior.SocketConnectionService;

public class WeatherAppSettingsDialog extends DialogFragment {

    /**
     * Bundle key that newInstance writes and onCreate reads back.
     */
    private static final String KEY_CONTACT_ID = "key.contact.id";

    private String contactId;
    /**
     * Set by the load callback on any failure and checked by Save, so a failed load never sends
     * prefs.
     */
    private boolean loadingErrorOccured = false;

    /**
     * Keeping contactId in the arguments rather than a field lets it survive the fragment being
     * recreated by the framework.
     */
    public static WeatherAppSettingsDialog newInstance(String contactId){
        WeatherAppSettingsDialog dialog = new WeatherAppSettingsDialog();
        Bundle args = new Bundle();
        args.putString(KEY_CONTACT_ID,contactId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.dialog_app_settings_weather, null);

        final EditText cityInput = (EditText) v.findViewById(R.id.city_input);
        final ProgressBar loader = (ProgressBar) v.findViewById(R.id.app_settings_loader);
        final LinearLayout body = (LinearLayout) v.findViewById(R.id.app_settings_body);


        // The request body pairs the contact id with the fragment tag as app id and is posted as
        // JSON.
        JsonObject data = new JsonObject();
        data.addProperty("id",contactId);
        data.addProperty("appid",getTag());
        Ion.with(getActivity())
                .load(SocketConnectionService.getHost() + "settings/app/mobile")
                .setJsonObjectBody(data).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // On a request or parse error the loader stays visible and the body stays hidden.
                if(e != null){
                    e.printStackTrace();
                    loadingErrorOccured = true;
                    return;
                }
                if(result ==null){
                    loadingErrorOccured = true;
                    return;
                }
                // The response is expected to look like {"prefs":{"city":"Oslo"}}; a missing
                // "prefs" counts as a load failure.
                JsonObject resultObject = result.getAsJsonObject("prefs");
                if(resultObject == null){
                    loadingErrorOccured = true;
                    return;
                }
                JsonElement cityElement = resultObject.get("city");
                // A missing key and a JSON null are both treated as no saved city: the field
                // stays empty for the user to fill in.
                if(cityElement == null || cityElement.isJsonNull()){
                    cityElement = new JsonPrimitive("");
                }
                String city = cityElement.getAsString();
                if(city ==null){
                    loadingErrorOccured = true;
                    return;
                }
                // The loader is swapped for the body only after the prefs have been read successfully.
                cityInput.setText(city);
                loader.setVisibility(View.GONE);
                body.setVisibility(View.VISIBLE);
            }
        });

        builder.setView(v);
        builder.setTitle(getResources().getString(R.string.settings_of) + " " + getResources().getString(R.string.app_weather));
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Until the settings load succeeds, the body is hidden and nothing is sent, so an
                // unfinished or failed load cannot overwrite the saved city.
                if(loadingErrorOccured || body.getVisibility() != View.VISIBLE) return;
                // A city such as Oslo goes out as the prefs string {"city":"Oslo"}.
                String city = cityInput.getText().toString();
                JsonObject prefs = new JsonObject();
                prefs.addProperty("city",city);
                // A local broadcast reaches only receivers registered in this app's process under
                // the "updateAppSettings" action.
                Intent intent = new Intent("updateAppSettings");
                intent.putExtra("appid",getTag());
                intent.putExtra("id",contactId);
                intent.putExtra("prefs",prefs.toString());
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });
        // AlertDialog dismisses itself on either button, so Cancel needs no code.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Nothing to do here
            }
        });
        // The dialog is returned before the load finishes, so it opens with the loader showing.
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the fragment was created without newInstance, contactId stays null and is sent as
        // null.
        if (getArguments() != null) {
            contactId = getArguments().getString(KEY_CONTACT_ID);
        }
    }
}
