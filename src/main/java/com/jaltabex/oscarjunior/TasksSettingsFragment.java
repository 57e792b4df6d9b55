/*
 * Shows one contact's upcoming tasks, lets the user add, edit and delete them, and mirrors each
 * change to a server through SocketConnectionService events. onCreate registers two local
 * broadcast receivers and then asks the server for all of the contact's tasks. The
 * "loadedOscarTasks" reply fills tasksList with tasks that are still in the future and reveals the
 * body. The entry form keeps its state in the shared Calendar time, the description field and the
 * repeat spinner. One add-button handler both creates new tasks and saves edits, choosing by
 * editPosition, then sorts the list by time and emits an add or edit. Server keys for new tasks
 * arrive later through "addedTasks" and are matched by index into sentTasks.
 */
package com.jaltabex.oscarjunior;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task data, the list and sentTasks live in fields, so they outlive a rebuilt view; the receivers
 * and the load request belong to the fragment's lifetime rather than its view's.
 */
public class TasksSettingsFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the contact id and onCreate reads it back.
     */
    private static final String KEY_CONTACT_ID = "key.contact.id";
    /**
     * The REPEAT_* values are positions in the repeat spinner. getRepeatSeconds turns a selected
     * position into seconds, and getRepeatPeriod turns seconds back into a position for
     * setSelection.
     */
    private static final int REPEAT_NOTHING = 0;
    private static final int REPEAT_EVERY_DAY = 1;
    private static final int REPEAT_EVERY_WEEK = 2;
    private static final int REPEAT_EVERY_MONTH = 3;
    private static final int REPEAT_EVERY_YEAR = 4;

    /**
     * Set once a task-list reply has been handled; onCreateView checks it so a rebuilt view skips
     * the progress bar.
     */
    private boolean loaded = false;
    /**
     * Sent as "user" in every request; if it is null or empty, onCreate sends no load request.
     */
    private String contactId;
    private TextView dateField, timeField;
    private TextView descField;
    /**
     * The date and time chosen in the form. Each reset zeroes seconds and milliseconds, and the
     * picker callbacks change only some of its fields. The add handler reads its milliseconds as
     * the task's timestamp.
     */
    private Calendar time;
    private ProgressBar loader;
    private LinearLayout body;
    private TextView empty = null;
    private LinearLayout subfragmentHolder;
    /**
     * Built over tasksList itself, so any change to the list shows after notifyDataSetChanged.
     */
    private TasksArrayAdapter tasksAdapter;
    private ArrayList<OscarTask> tasksList;
    /**
     * The tasks sent in add:task, in the order sent. It only grows, so the position a reply
     * echoes back still names the task it was sent for.
     */
    private ArrayList<OscarTask> sentTasks = new ArrayList<OscarTask>();
    private LinearLayout taskEdit;
    Spinner repeatSpinner;
    private ImageButton addTaskButton;
    /**
     * -1 means the add handler creates a new task. Otherwise it holds the tasksList index of the
     * task being saved. Only the save button sets it, and both the handler and onEditClose reset
     * it.
     */
    private int editPosition = -1;

    /**
     * Repeat intervals in seconds: 365, 30, 7 and 1 days. getRepeatPeriod depends on them being in
     * descending order.
     */
    private final int year = 31536000;
    private final int month = 2592000;
    private final int week = 604800;
    private final int day = 86400;

    public TasksSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * The contact id travels in the arguments bundle, so it is available again in onCreate.
     */
    public static TasksSettingsFragment newInstance(String id) {
        TasksSettingsFragment fragment = new TasksSettingsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CONTACT_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The holder is looked up in the hosting container and shown while this fragment is
        // present; onStop hides it again.
        if (container != null) {
            subfragmentHolder = (LinearLayout) container.findViewById(R.id.subfragment_holder);
            if (subfragmentHolder != null) {
                subfragmentHolder.setVisibility(View.VISIBLE);
            } else {
                Log.e("TabletSettingsSubFragment", "subfragmentHolder must not be null");
            }
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_tasks, null);

        ImageButton back = (ImageButton) view.findViewById(R.id.settings_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes this fragment with a direct transaction; nothing is popped from the
                    // back stack.
                    Log.d("settings_back", "popBackStack");
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .remove(TasksSettingsFragment.this).commit();
                }
            });
        }

        loader = (ProgressBar) view.findViewById(R.id.app_settings_loader);
        body = (LinearLayout) view.findViewById(R.id.app_settings_body);
        ListView tasksListView = (ListView) body.findViewById(R.id.tasks_list);
        empty = (TextView) body.findViewById(R.id.empty_tasks_list);
        // Without this, a view rebuilt after the reply was handled would keep showing the loader,
        // because the reply is not heard twice.
        if (loaded) {
            loader.setVisibility(View.GONE);
            body.setVisibility(View.VISIBLE);
        }
        // The list is created once, so tasks loaded before the view is rebuilt are kept; a fresh
        // adapter shows them in the new view.
        if (tasksList == null) tasksList = new ArrayList<OscarTask>();
        // A new adapter over the same list, since the old one belongs to the discarded view.
        tasksAdapter = new TasksArrayAdapter();

        dateField = (TextView) view.findViewById(R.id.task_date_view);
        timeField = (TextView) view.findViewById(R.id.task_time_view);
        descField = (EditText) view.findViewById(R.id.task_description);
        taskEdit = (LinearLayout) view.findViewById(R.id.task_edit_buttons);
        repeatSpinner = (Spinner) view.findViewById(R.id.repeat_spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.repeat, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repeatSpinner.setAdapter(adapter);
        // Selection is only logged here; the add handler reads the spinner's current position when
        // the task is saved.
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Tasks repeat", "Selected: " + position);
                switch (position) {
                    case REPEAT_NOTHING: break;
                    case REPEAT_EVERY_DAY: break;
                    case REPEAT_EVERY_WEEK: break;
                    case REPEAT_EVERY_MONTH: break;
                    case REPEAT_EVERY_YEAR: break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Seconds and milliseconds are zeroed so tasks fall on whole minutes: picking 14:30 stores
        // 14:30:00.000.
        time = Calendar.getInstance();
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);

        updateFields();
        tasksListView.setAdapter(tasksAdapter);

        // On ACTION_DOWN the parent is told not to intercept, so the list gets the whole gesture
        // and can scroll inside its parent. On ACTION_UP the parent may intercept again. The event
        // is still passed to the list, and returning true marks it handled.
        tasksListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                v.onTouchEvent(event);
                return true;
            }
        });

        // The list shows this view instead of rows while tasksList is empty.
        tasksListView.setEmptyView(empty);

        ImageButton setDateButton = (ImageButton) view.findViewById(R.id.task_date_button);
        ImageButton setTimeButton = (ImageButton) view.findViewById(R.id.task_time_button);

        View.OnClickListener setDateListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // monthOfYear is zero-based like Calendar.MONTH, so it goes into time.set
                // unchanged.
                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        updateFields(year, monthOfYear, dayOfMonth);
                    }
                };

                new DatePickerDialog(getActivity(), dateListener,
                        time.get(Calendar.YEAR),
                        time.get(Calendar.MONTH),
                        time.get(Calendar.DAY_OF_MONTH)).show();
            }
        };

        View.OnClickListener setTimeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        updateFields(hourOfDay, minute);
                    }
                };

                // The dialog follows the device's 12- or 24-hour setting; the stored value is
                // always hour of day.
                if (DateFormat.is24HourFormat(getActivity())) {
                    new TimePickerDialog(getActivity(), timeListener,
                            time.get(Calendar.HOUR_OF_DAY),
                            time.get(Calendar.MINUTE),
                            true).show();
                } else {
                    new TimePickerDialog(getActivity(), timeListener,
                            time.get(Calendar.HOUR_OF_DAY),
                            time.get(Calendar.MINUTE),
                            false).show();
                }
            }
        };

        setDateButton.setOnClickListener(setDateListener);
        dateField.setOnClickListener(setDateListener);
        setTimeButton.setOnClickListener(setTimeListener);
        timeField.setOnClickListener(setTimeListener);

        descField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the empty-description error once the user taps the field again.
                descField.setError(null);
            }
        });

        addTaskButton = (ImageButton) view.findViewById(R.id.task_add_button);
        addTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a truly empty string is refused; a description of spaces passes.
                if (descField.getText().toString().isEmpty()) {
                    descField.setError(getString(R.string.task_desc_empty));
                } else {
                    OscarTask task;
                    final long timestamp = time.getTimeInMillis();
                    final String description = descField.getText().toString();
                    final int repeat = getRepeatSeconds(repeatSpinner.getSelectedItemPosition());
                    // Captured before the edit branch resets editPosition, because the emit step
                    // below still needs to know whether this was an add.
                    final boolean adding = editPosition < 0;
                    if (editPosition < 0) {
                        task = new OscarTask(timestamp, description, repeat);
                        tasksList.add(task);
                    } else {
                        // An edit changes the task object in place, so the same object held in
                        // sentTasks also carries the new values.
                        task = tasksList.get(editPosition);
                        task.description = description;
                        task.timestamp = timestamp;
                        task.repeat = repeat;
                        editPosition = -1;
                    }
                    // Hides the soft keyboard opened for the description.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(descField.getWindowToken(), 0);
                    //noinspection unchecked
                    Collections.sort(tasksList, new Comparator<OscarTask>() {
                        @Override
                        public int compare(OscarTask task1, OscarTask task2) {
                            int retValue = 0;
                            if (task1.getTimestamp() < task2.getTimestamp())
                                retValue = -1;
                            else if (task1.getTimestamp() > task2.getTimestamp())
                                retValue = 1;
                            return retValue;
                        }
                    });

                    // Null for a task created here until its "addedTasks" reply supplies the
                    // server key.
                    String fk = task.getForeignKey();
                    // The position is the index the task takes in sentTasks when its add is sent.
                    // The "addedTasks" reply echoes it back to attach the server key, so the key
                    // reaches this task however the list is reordered or shrunk meanwhile.
                    int taskIndex = sentTasks.size();

                    JSONArray payload = new JSONArray();
                    JSONObject tasks = new JSONObject();
                    try {
                        // The server takes seconds: 1,700,000,000,123 ms is sent as 1,700,000,000.
                        // The loaded-tasks handler multiplies by 1000 on the way back.
                        tasks.put("time", timestamp / 1000);
                        tasks.put("desc", description);
                        tasks.put("user", contactId);
                        tasks.put("position", taskIndex);
                        tasks.put("repeat", repeat);
                        if (fk != null) {
                            tasks.put("_id", fk);
                        }
                    } catch (JSONException e) {
                        // A failed put is only logged; the object is still sent with the fields
                        // put before the failure.
                        e.printStackTrace();
                    }
                    payload.put(tasks);

                    // tasks already known to the server are edited, new ones are added; an edit
                    // of a task whose add is not answered yet sends nothing
                    if (fk != null) {
                        SocketConnectionService.safeEmit("edit:task", payload);
                    } else if (adding) {
                        sentTasks.add(task);
                        SocketConnectionService.safeEmit("add:task", payload);
                    }

                    // The form is reset after every successful save, just as onEditClose resets
                    // it.
                    tasksAdapter.notifyDataSetChanged();
                    setEmptyNotification();
                    descField.setText("");
                    repeatSpinner.setSelection(REPEAT_NOTHING);
                    time = Calendar.getInstance();
                    time.set(Calendar.SECOND, 0);
                    time.set(Calendar.MILLISECOND, 0);
                    updateFields();
                }
            }
        });

        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the contact id before the receivers and the request that depend on it.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            contactId = getArguments().getString(KEY_CONTACT_ID);
        }
        // Registered in onCreate rather than onCreateView, so a broadcast can arrive before the
        // view exists. The loaded-tasks handler null-checks the loader and body for that case, but
        // still uses tasksAdapter. They are registered before the request goes out, so the reply
        // cannot arrive unheard.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                onTasksLoadedReceiver,
                new IntentFilter("loadedOscarTasks"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                onTaskAddedReceiver,
                new IntentFilter("addedTasks"));
        // The request is sent only for a usable contact id; without one, the list stays empty and
        // the loader stays up.
        if (contactId != null && !contactId.isEmpty()) {
            try {
                SocketConnectionService.safeEmit("load:tasks:all", new JSONArray().put(new JSONObject().put("user", contactId)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("TasksSettingsFragment", "contactId must not be null");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view to the application's analytics tracker on each resume.
        Tracker t = ((JuniorApplication) getActivity().getApplication()).getTracker();
        t.setScreenName("Tasks Settings");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    // converting raw seconds to repeat period
    private int getRepeatPeriod(int time) {
        // Picks the largest interval that time reaches, checking from year downwards. 604800 gives
        // REPEAT_EVERY_WEEK, 100000 gives REPEAT_EVERY_DAY, and anything below 86400, including 0,
        // gives REPEAT_NOTHING.
        int repeatPeriod = REPEAT_NOTHING;
        if (time >= year) {
            repeatPeriod = REPEAT_EVERY_YEAR;
        } else if (time >= month) {
            repeatPeriod = REPEAT_EVERY_MONTH;
        } else if (time >= week) {
            repeatPeriod = REPEAT_EVERY_WEEK;
        } else if (time >= day) {
            repeatPeriod = REPEAT_EVERY_DAY;
        }
        return repeatPeriod;
    }

    // converting repeat period to raw seconds
    private int getRepeatSeconds(int repeatPeriod) {
        // REPEAT_NOTHING and any unmatched position fall through and give 0. Each matched position
        // maps to its exact interval, e.g. REPEAT_EVERY_MONTH gives 2592000, so a round trip
        // through getRepeatPeriod returns the same position.
        int repeat = 0;
        switch (repeatPeriod) {
            case REPEAT_EVERY_YEAR:
                repeat = year;
                break;
            case REPEAT_EVERY_MONTH:
                repeat = month;
                break;
            case REPEAT_EVERY_WEEK:
                repeat = week;
                break;
            case REPEAT_EVERY_DAY:
                repeat = day;
                break;
        }
        return repeat;
    }

    /**
     * Uses the device's locale date and time formats for the form, unlike the list rows, which use
     * fixed patterns.
     */
    private void updateFields() {
        Date date = time.getTime();
        String dateString = DateFormat.getDateFormat(getActivity()).format(date);
        String timeString = DateFormat.getTimeFormat(getActivity()).format(date);
        dateField.setText(dateString);
        timeField.setText(timeString);
    }

    /**
     * Swaps the add button for save and cancel. The form is filled by the row's edit handler
     * before this call. position is used only to fetch the task, which the save handler then finds
     * again by reference.
     */
    private void onEditClick(final int position) {
        addTaskButton.setVisibility(View.GONE);
        taskEdit.setVisibility(View.VISIBLE);
        ImageButton save = (ImageButton) taskEdit.findViewById(R.id.task_save_button);
        ImageButton cancel = (ImageButton) taskEdit.findViewById(R.id.task_cancel_button);
        // Kept as an object rather than an index, since sorting or removals may move it before
        // save is tapped.
        final OscarTask task = tasksList.get(position);

        // Save works by setting editPosition and reusing the add button's click handler. If the
        // description is empty, that handler shows an error and leaves editPosition set; then
        // onEditClose resets the form and editPosition.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task's position now, as tasks removed since the edit began move it; -1
                // if it was removed itself, so the form is added as a new task.
                editPosition = tasksList.indexOf(task);
                // Runs the same validation, sort and emit as adding, with editPosition selecting
                // the edit branch.
                addTaskButton.performClick();
                onEditClose();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditClose();
            }
        });
    }

    private void onEditClose() {
        // Leaves edit mode without saving and resets the form to the current minute with no
        // description and no repeat.
        editPosition = -1;
        addTaskButton.setVisibility(View.VISIBLE);
        taskEdit.setVisibility(View.GONE);
        descField.setText("");
        repeatSpinner.setSelection(REPEAT_NOTHING);
        time = Calendar.getInstance();
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        updateFields();
    }

    /**
     * Sets only the date; the hour and minute already in time stay as they were.
     */
    private void updateFields(int y, int m, int d) {
        time.set(y, m, d);
        updateFields();
    }

    /**
     * Sets only hour and minute; the date stays, and seconds stay at zero from the last reset.
     */
    private void updateFields(int h, int m) {
        time.set(Calendar.HOUR_OF_DAY, h);
        time.set(Calendar.MINUTE, m);
        updateFields();
    }

    /**
     * Binds rows straight from tasksList, the list this adapter was built over, and wires each
     * row's edit and remove buttons.
     */
    private class TasksArrayAdapter extends ArrayAdapter<OscarTask> {

        public TasksArrayAdapter() {
            super(getActivity(), R.layout.entry_tasks, tasksList);
        }

        /**
         * Inflates a new row on every call without reusing convertView. Each row's listeners
         * capture that row's position and the task's values at bind time.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.entry_tasks, parent, false);
            TextView timeView = (TextView) rowView.findViewById(R.id.timestamp);
            TextView descView = (TextView) rowView.findViewById(R.id.description);
            ImageButton editTaskButton = (ImageButton) rowView.findViewById(R.id.edit_task);
            ImageButton removeTaskButton = (ImageButton) rowView.findViewById(R.id.remove_task);

            final OscarTask thisTask = tasksList.get(position);
            final int taskPosition = position;
            final long timeStamp = thisTask.getTimestamp();
            final String description = thisTask.getDescription();
            final int repeat = thisTask.getRepeat();

            Calendar thisTaskTime = Calendar.getInstance();
            thisTaskTime.setTimeInMillis(timeStamp);
            // Fixed patterns regardless of locale: a task at 14:05 shows "2:05 PM" under its date.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
            String dateString = dateFormat.format(thisTaskTime.getTime());
            String timeString = timeFormat.format(thisTaskTime.getTime());
            timeView.setText(dateString + "\n" + timeString);
            descView.setText(thisTask.getDescription());

            editTaskButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Loads the form from the values captured when the row was bound, then
                    // switches the form into edit mode.
                    time.setTimeInMillis(timeStamp);
                    updateFields();
                    descField.setText(description);
                    // Converts the stored seconds back to a spinner position.
                    repeatSpinner.setSelection(getRepeatPeriod(repeat));
                    onEditClick(position);
                }
            });

            removeTaskButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion happens only after the user confirms in a dialog; the neutral
                    // button just closes it.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.delete_task_confirm);
                    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes by the position captured when the row was bound, then
                            // refreshes the list.
                            tasksList.remove(taskPosition);
                            tasksAdapter.notifyDataSetChanged();
                            setEmptyNotification();
                            String fk = thisTask.getForeignKey();
                            // The server is told only about tasks that have a server key and a
                            // known contact. A task still awaiting its "addedTasks" reply is
                            // removed locally only, and it stays in sentTasks so that reply can
                            // still be matched.
                            if (fk != null && contactId != null) {
                                JSONArray payload = new JSONArray();
                                JSONObject object = new JSONObject();
                                try {
                                    object.put("id", fk);
                                    object.put("user", contactId);
                                    payload.put(object);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                SocketConnectionService.safeEmit("delete:task", payload);
                            }
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {/* Do nothing */}
                    });
                    builder.create();
                    builder.show();
                }
            });

            return rowView;
        }
    }

    /**
     * A task held by this screen: timestamp in milliseconds, repeat interval in seconds, and
     * foreignKey holding the server "_id" or null until one is known.
     */
    private class OscarTask {
        private String foreignKey = null;
        private long timestamp;
        private String description;
        private int repeat;

        /**
         * The constructors without a repeat argument leave repeat at 0, which getRepeatPeriod maps
         * to REPEAT_NOTHING.
         */
        OscarTask(long t, String d) {
            timestamp = t;
            description = d;
        }

        OscarTask(long t, String d, int repeat) {
            timestamp = t;
            description = d;
            this.repeat = repeat;
        }

        OscarTask(long t, String d, int repeat, String fk) {
            timestamp = t;
            description = d;
            this.repeat = repeat;
            foreignKey = fk;
        }

        OscarTask(long t, String d, String fk) {
            timestamp = t;
            description = d;
            foreignKey = fk;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getDescription(){
            return description;
        }

        public int getRepeat() {
            return repeat;
        }

        public String getForeignKey() {
            return foreignKey;
        }

        /**
         * Called when the "addedTasks" reply brings the server key for a task created here.
         */
        public void setForeignKey(String fk) {
            foreignKey = fk;
        }
    }

    private void setEmptyNotification() {
    }

    /**
     * Handles the reply to "load:tasks:all". The "tasks" extra must be a JSON array string; if it
     * is not, nothing changes and loaded stays false. Each entry needs "desc", "time", "repeat"
     * and "_id", and an entry missing any of them is skipped alone. Entries are appended to
     * tasksList in the order received.
     */
    private BroadcastReceiver onTasksLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("TasksSettingsFragment", "initTasks");
            String tasksStr = intent.getStringExtra("tasks");
            JSONArray jsonTasks;
            try {
                jsonTasks = new JSONArray(tasksStr);
            } catch (JSONException e1) {
                e1.printStackTrace();
                return;
            }
            // Read once, so every entry is compared against the same moment.
            long now = System.currentTimeMillis();
            for (int i = 0; i < jsonTasks.length(); i++) {
                try {
                    JSONObject obj = jsonTasks.getJSONObject(i);
                    String desc = obj.getString("desc");
                    // Seconds from the server become milliseconds: 1,700,000,000 becomes
                    // 1,700,000,000,000.
                    long time = obj.getLong("time") * 1000;
                    int repeat = obj.getInt("repeat");
                    String taskId = obj.getString("_id");
                    // Only tasks strictly after now are kept, so a task due exactly now is
                    // dropped.
                    if (time > now) {
                        tasksList.add(new OscarTask(time, desc, repeat, taskId));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Marks loading done even if every entry was skipped or in the past.
            loaded = true;
            if (loader != null) loader.setVisibility(View.GONE);
            if (body != null) body.setVisibility(View.VISIBLE);
            setEmptyNotification();
            tasksAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Handles the server's answer to "add:task", attaching the returned key to the sent task at
     * the echoed index.
     */
    private BroadcastReceiver onTaskAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("TasksSettingsFragment", "addedTask");
            String fk = intent.getStringExtra("fk");
            int position = intent.getIntExtra("position", -1);
            if (position >= 0) {
                // The index comes from the reply and points into sentTasks, which never shrinks or
                // reorders. A missing extra defaults to -1 and is ignored.
                sentTasks.get(position).setForeignKey(fk);
            }
        }
    };

    @Override
    public void onStop() {
        // Hides the holder shown in onCreateView, once this fragment stops.
        if (subfragmentHolder != null) {
            subfragmentHolder.setVisibility(View.GONE);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregistered in onDestroy to pair with the registration in onCreate, so replies are
        // heard for the fragment's whole lifetime, including while its view is torn down.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onTasksLoadedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onTaskAddedReceiver);
        super.onDestroy();
    }
}
