/*
 * Shows a per-contact settings panel inside a holder view of the host layout, and sends every
 * change the user makes as a local broadcast whose action names the setting and whose "id" extra
 * carries the contact id. The id comes in through the fragment arguments and is read in onCreate.
 * onCreate also registers a receiver for "loadedOscarSettings" before onCreateView broadcasts
 * "getOscarSettings", so the reply can find the receiver in place and fill the controls. Most
 * interactions also send an analytics event through the application's tracker, and onDestroy
 * unregisters the receiver that onCreate registered.
 */
package com.jaltabex.oscarjunior;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TabletSettingsFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the contact id and onCreate reads it back.
     */
    private static final String KEY_CONTACT_ID = "key.contact.id";

    /**
     * Id of the contact whose settings are shown, put into every outgoing broadcast; it stays null
     * when the fragment was created without arguments.
     */
    private String contactId;
    /**
     * Locale codes kept in step with localeNames: index i of one array matches index i of the
     * other, and the spinner position is used as that index in both directions.
     */
    private final String[] locales = {"en", "de", "fr", "cs", "sk", "fi", "sv", "nl", "br", "pt"};
    /**
     * Display labels for the language spinner, built into its adapter in the same order as
     * locales; both arrays hold ten entries, so adding a language means adding to both at the same
     * index.
     */
    private final String[] localeNames =
            {"English", "Deutsch", "François", "Česky", "Slovensky", "Suomi", "Svenska",
                    "Nederlands", "Português (Brasil)", "Português"};

    /**
     * Puts the id into the argument Bundle instead of a field, so onCreate can read it again when
     * the system recreates the fragment.
     */
    public static TabletSettingsFragment newInstance(String id) {
        TabletSettingsFragment fragment = new TabletSettingsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CONTACT_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the panel and wires each control to its own broadcast action. Seek bars send their
     * progress, the language spinner a locale code, the icon and template images fixed numbers,
     * the checkbox a boolean and the button a password. Then it asks for the current values by
     * broadcasting "getOscarSettings".
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The holder is searched for inside the container passed in, not in the inflated view, and
        // is made visible while this panel is shown; when it is absent only an error is logged and
        // the panel still inflates.
        final LinearLayout subfragmentHolder = (LinearLayout) container.findViewById(R.id.subfragment_holder);
        if (subfragmentHolder != null) {
            subfragmentHolder.setVisibility(View.VISIBLE);
        } else {
            Log.e("TabletSettingsSubFragment", "subfragmentHolder must not be null");
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tablet_settings, null);

        // One listener serves both the back button and the "more settings" button: it hides the
        // holder again and removes this fragment through a new transaction, which closes the panel
        // either way.
        View.OnClickListener backSettingsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subfragmentHolder != null) {
                    subfragmentHolder.setVisibility(View.GONE);
                } else {
                    Log.e("TabletSettingsSubFragment", "subfragmentHolder must not be null");
                }
                getActivity().getSupportFragmentManager().beginTransaction().remove(TabletSettingsFragment.this).commit();
            }
        };

        ImageButton back = (ImageButton) view.findViewById(R.id.settings_back);
        // Both buttons are optional in the layout, so a missing view only skips wiring its
        // listener.
        if (back != null) {
            back.setOnClickListener(backSettingsListener);
        }

        Button moreSettings = (Button) view.findViewById(R.id.more_settings_button);
        if (moreSettings != null) {
            moreSettings.setOnClickListener(backSettingsListener);
        }

        // Get settings from Oscar
        Intent intent = new Intent("getOscarSettings");
        // The request names the contact; the values come back asynchronously to
        // onSettingsLoadedReceiver, which is already registered because onCreate runs before
        // onCreateView.
        intent.putExtra("id", contactId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        SeekBar voiceSeekBar = (SeekBar) view.findViewById(R.id.seekbar_voice);
        voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are sent; when the receiver sets the progress from loaded
                // settings, fromUser is false, so loading does not echo the values straight back
                // out.
                if (fromUser) {
                    Intent intent = new Intent("setVoiceVolume");
                    intent.putExtra("id", contactId);
                    intent.putExtra("voice", progress);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }

            // Analytics is sent once per touch gesture when dragging starts, not on every progress
            // step.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                final JuniorApplication application = (JuniorApplication) getActivity().getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("UI action")
                        .setAction("Progressbar touched")
                        .setLabel("Voice volume")
                        .build());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar notificationsSeekBar = (SeekBar) view.findViewById(R.id.seekbar_notifications);
        notificationsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same fromUser guard as the voice bar; the value travels under the extra key
                // "volume".
                if (fromUser) {
                    Intent intent = new Intent("setNotificationsVolume");
                    intent.putExtra("id", contactId);
                    intent.putExtra("volume", progress);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                final JuniorApplication application = (JuniorApplication) getActivity().getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("UI action")
                        .setAction("Progressbar touched")
                        .setLabel("Notifications volume")
                        .build());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar brightnessSeekBar = (SeekBar) view.findViewById(R.id.seekbar_brightness);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same fromUser guard; the raw progress goes out as "brightness" with no scaling.
                if (fromUser) {
                    Intent intent = new Intent("setBrightness");
                    intent.putExtra("id", contactId);
                    intent.putExtra("brightness", progress);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                final JuniorApplication application = (JuniorApplication) getActivity().getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("UI action")
                        .setAction("Progressbar touched")
                        .setLabel("Brightness")
                        .build());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar screenTimeoutSeekBar = (SeekBar) view.findViewById(R.id.seekbar_screen_timeout);
        screenTimeoutSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The sent timeout is the progress plus one, so the bar's minimum of 0 maps to 1:
                // progress 0 sends 1 and progress 4 sends 5. The receiver subtracts the same one
                // when loading.
                if (fromUser) {
                    Intent intent = new Intent("setScreenTimeout");
                    intent.putExtra("id", contactId);
                    intent.putExtra("screenTimeout", progress + 1);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                final JuniorApplication application = (JuniorApplication) getActivity().getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("UI action")
                        .setAction("Progressbar touched")
                        .setLabel("Screen timeout")
                        .build());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        Spinner languageSpinner = (Spinner) view.findViewById(R.id.spinner_language);
        // The names are copied into a new ArrayList that backs the adapter, so spinner positions
        // line up with indexes in locales.
        List<String> spinnerArray = new ArrayList<>(Arrays.asList(localeNames));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(spinnerAdapter);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Per-listener flag that lets exactly the first onItemSelected call pass without
            // effect, such as the one a Spinner makes when it first reports its initial selection.
            private boolean firstSelection = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Every later call broadcasts the locale at that position, whatever caused the
                // selection, including setSelection in the receiver when it moves the spinner to a
                // different item.
                if (!firstSelection) {
                    Intent intent = new Intent("setLocale");
                    intent.putExtra("id", contactId);
                    intent.putExtra("locale", locales[position]);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    final JuniorApplication application = (JuniorApplication) getActivity().getApplication();
                    Tracker t = application.getTracker();
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("UI action")
                            .setAction("Option selected")
                            .setLabel("Language selector")
                            .build());
                }
                // Cleared after every call, so only the very first one is ever skipped.
                firstSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final ImageView icons4 = (ImageView) view.findViewById(R.id.icons_4);
        final ImageView icons9 = (ImageView) view.findViewById(R.id.icons_9);
        // The two icon-size images act as a pair of radio choices: the chosen one is drawn fully
        // opaque (255) and the other half transparent (127), matching what the receiver shows for
        // a loaded value.
        icons4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("setIcons");
                intent.putExtra("id", contactId);
                intent.putExtra("icons", 4);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                icons4.setAlpha(255);
                icons9.setAlpha(127);
                final JuniorApplication application = (JuniorApplication) getActivity().getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("UI action")
                        .setAction("Option selected")
                        .setLabel("Icons size")
                        .build());
            }
        });
        // Mirror of the 4-icon handler with the value 9 and the alphas swapped.
        icons9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("setIcons");
                intent.putExtra("id", contactId);
                intent.putExtra("icons", 9);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                icons4.setAlpha(127);
                icons9.setAlpha(255);
                final JuniorApplication application = (JuniorApplication) getActivity().getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("UI action")
                        .setAction("Option selected")
                        .setLabel("Icons size")
                        .build());
            }
        });

        CheckBox iconsAnimate = (CheckBox) view.findViewById(R.id.icons_animate);
        // This fires on every change of the checked state, including changes the receiver makes
        // with setChecked, so each of those also sends an analytics event.
        iconsAnimate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent intent = new Intent("setIconsAnimated");
                intent.putExtra("id", contactId);
                intent.putExtra("animate", isChecked);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                final JuniorApplication application = (JuniorApplication) getActivity().getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("UI action")
                        .setAction("Option selected")
                        .setLabel("Icons animation")
                        .build());
            }
        });

        // Four template images work as a single choice. Each handler sends its own index (0 to 3)
        // under the extra key "temp", makes its image opaque and dims the other three to 127. It
        // then records the choice through trackTemplateChange.
        final ImageView template0 = (ImageView) view.findViewById(R.id.template_0);
        final ImageView template1 = (ImageView) view.findViewById(R.id.template_1);
        final ImageView template2 = (ImageView) view.findViewById(R.id.template_2);
        final ImageView template3 = (ImageView) view.findViewById(R.id.template_3);
        template0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("setTemplate");
                intent.putExtra("id", contactId);
                intent.putExtra("temp", 0);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                template0.setAlpha(255);
                template1.setAlpha(127);
                template2.setAlpha(127);
                template3.setAlpha(127);
                trackTemplateChange();
            }
        });
        template1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("setTemplate");
                intent.putExtra("id", contactId);
                intent.putExtra("temp", 1);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                template0.setAlpha(127);
                template1.setAlpha(255);
                template2.setAlpha(127);
                template3.setAlpha(127);
                trackTemplateChange();
            }
        });
        template2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("setTemplate");
                intent.putExtra("id", contactId);
                intent.putExtra("temp", 2);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                template0.setAlpha(127);
                template1.setAlpha(127);
                template2.setAlpha(255);
                template3.setAlpha(127);
                trackTemplateChange();
            }
        });
        template3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("setTemplate");
                intent.putExtra("id", contactId);
                intent.putExtra("temp", 3);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                template0.setAlpha(127);
                template1.setAlpha(127);
                template2.setAlpha(127);
                template3.setAlpha(255);
                trackTemplateChange();
            }
        });

        final EditText unlockPasswordField = (EditText) view.findViewById(R.id.unlock_password);
        Button unlockPasswordButton = (Button) view.findViewById(R.id.unlock_password_button);
        // Checks the typed password's length, then sends it, confirms with a toast and hides the
        // keyboard.
        unlockPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String unlockPassword = unlockPasswordField.getText().toString();
                // Anything shorter than four characters, including an empty field, shows an error
                // on the field and sends nothing; exactly four characters is accepted.
                if (unlockPassword == null || unlockPassword.length() < 4) {
                    unlockPasswordField.setError(getResources().getString(R.string.too_short));
                    return;
                }
                // Clearing the error removes any message left from an earlier too-short attempt
                // before the new value is sent.
                unlockPasswordField.setError(null);
                Intent intent = new Intent("setUnlockPassword");
                intent.putExtra("id", contactId);
                intent.putExtra("pwd", unlockPassword);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                final JuniorApplication application = (JuniorApplication) getActivity().getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("UI action")
                        .setAction("Option selected")
                        .setLabel("Unlock password change")
                        .build());
                Toast.makeText(getActivity(), R.string.password_changed, Toast.LENGTH_LONG).show();
                // Focus is dropped and the soft keyboard hidden using the field's window token, so
                // the toast and panel are visible after a successful change.
                unlockPasswordField.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(unlockPasswordField.getWindowToken(), 0);
            }
        });

        return view;
    }

    /**
     * Reads the contact id and registers the receiver; this must precede onCreateView's request
     * broadcast or the reply could arrive with no one listening.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            contactId = getArguments().getString(KEY_CONTACT_ID);
        }
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment instance, not just its view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onSettingsLoadedReceiver, new IntentFilter("loadedOscarSettings"));
    }

    /**
     * Sends a screen-view hit each time the fragment resumes, so returning to it is counted again.
     */
    @Override
    public void onResume() {
        super.onResume();
        final JuniorApplication application = (JuniorApplication) getActivity().getApplication();
        Tracker t = application.getTracker();
        t.setScreenName("Oscar Settings");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Pairs with the registration in onCreate; the receiver object is a field, so the same
     * instance is removed.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onSettingsLoadedReceiver);
        super.onDestroy();
    }

    // Event: selected a template in the Oscar settings panel
    private void trackTemplateChange() {
        final JuniorApplication application = (JuniorApplication) getActivity().getApplication();
        Tracker t = application.getTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory("UI action")
                .setAction("Option selected")
                .setLabel("Template")
                .build());
    }

    /*
    Broadcasts
     */

    // Received when the Oscar settings were loaded; updates the controls
    private BroadcastReceiver onSettingsLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getView() is null when the view has not been created yet or has been destroyed, and
            // the whole update is skipped then.
            View view = getView();
            if (view != null) {
                SeekBar voiceSeekBar = (SeekBar) view.findViewById(R.id.seekbar_voice);
                // Setting progress here leaves fromUser false in the seek bar listeners, so no set
                // broadcast goes back out.
                voiceSeekBar.setProgress(intent.getIntExtra("voice", voiceSeekBar.getProgress()));
                SeekBar notificationsSeekBar = (SeekBar) view.findViewById(R.id.seekbar_notifications);
                notificationsSeekBar.setProgress(intent.getIntExtra("volume", notificationsSeekBar.getProgress()));
                SeekBar brightnessSeekBar = (SeekBar) view.findViewById(R.id.seekbar_brightness);
                brightnessSeekBar.setProgress(intent.getIntExtra("brightness", brightnessSeekBar.getProgress()));
                SeekBar screenTimeoutSeekBar = (SeekBar) view.findViewById(R.id.seekbar_screen_timeout);
                // Undoes the plus-one offset used when sending. The default is the current
                // progress plus one, so a missing extra leaves the bar where it is: loaded 5 sets
                // progress 4, missing with progress 2 gives 3 - 1 = 2.
                screenTimeoutSeekBar.setProgress(intent.getIntExtra("screenTimeout", screenTimeoutSeekBar.getProgress() + 1) - 1);
                Spinner languageSpinner = (Spinner) view.findViewById(R.id.spinner_language);
                String language = intent.getStringExtra("locale");
                // indexOf returns -1 both for an unknown code and for a missing extra (null), and
                // either case falls back to position 0, the first entry.
                int position = Arrays.asList(locales).indexOf(language);
                if (position == -1) {
                    position = 0;
                }
                languageSpinner.setSelection(position);
                ImageView icons4 = (ImageView) view.findViewById(R.id.icons_4);
                ImageView icons9 = (ImageView) view.findViewById(R.id.icons_9);
                // A missing extra counts as 4; any value other than 4, not only 9, highlights the
                // 9-icon image.
                int icons = intent.getIntExtra("icons", 4);
                if (icons == 4) {
                    icons4.setAlpha(255);
                    icons9.setAlpha(127);
                } else {
                    icons4.setAlpha(127);
                    icons9.setAlpha(255);
                }
                ImageView template0 = (ImageView) view.findViewById(R.id.template_0);
                ImageView template1 = (ImageView) view.findViewById(R.id.template_1);
                ImageView template2 = (ImageView) view.findViewById(R.id.template_2);
                ImageView template3 = (ImageView) view.findViewById(R.id.template_3);
                // All four are dimmed first so that exactly one is raised by the switch below; a
                // value outside 0 to 3 leaves all four dimmed.
                template0.setAlpha(127);
                template1.setAlpha(127);
                template2.setAlpha(127);
                template3.setAlpha(127);
                // The loaded index is read under "template" with 0 as default, then mapped to the
                // matching image.
                int template = intent.getIntExtra("template", 0);
                switch (template) {
                    case 0:
                        template0.setAlpha(255);
                        break;
                    case 1:
                        template1.setAlpha(255);
                        break;
                    case 2:
                        template2.setAlpha(255);
                        break;
                    case 3:
                        template3.setAlpha(255);
                        break;
                    default:
                        break;
                }
                CheckBox iconsAnimate = (CheckBox) view.findViewById(R.id.icons_animate);
                // A missing extra leaves the box as it is; a change here goes out through its
                // listener with the value just loaded.
                iconsAnimate.setChecked(intent.getBooleanExtra("animate", iconsAnimate.isChecked()));
                EditText unlockPasswordField = (EditText) view.findViewById(R.id.unlock_password);
                // The field shows the stored password as loaded, so the user can see and edit the
                // current value.
                unlockPasswordField.setText(intent.getStringExtra("unlockPassword"));
            }
        }
    };

}
