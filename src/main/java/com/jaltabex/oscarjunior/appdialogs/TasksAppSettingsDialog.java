/*
 * Edits a contact's list of timed tasks in a dialog. On creation it posts the contact id, with the
 * fragment's tag as app id, to the server and fills a shared task list from the reply. The form
 * appears only once that load succeeds. A header form above the rows holds one Calendar, set by
 * date and time pickers, plus a description. Add either appends a new task or, while editPosition
 * points at a row, overwrites that task, then sorts the list by time. Row buttons remove a task or
 * load it into the form for editing, and Save broadcasts the whole list locally.
 */
package com.jaltabex.oscarjunior.appdialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jaltabex.oscarjunior.R;
import com.jaltabex.oscarjunior.SocketConnectionService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Dialog which allows the user to set Oscar's tasks
 * The dialog loads Oscar's current tasks from the server over http
 */
public class TasksAppSettingsDialog extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the contact id; onCreate reads it back, and
     * fragment arguments are kept when the system re-creates the fragment.
     */
    private final static String KEY_CONTACT_ID = "key.contact.id";

    private String contactId;
    /**
     * Set when the request fails or the server reply lacks the expected data. While set, Save
     * sends nothing, so incomplete settings are not sent back.
     */
    private boolean loadingErrorOccured = false;

    private TextView dateField;
    private TextView timeField;
    private TextView descField;
    private LinearLayout taskEdit;
    private ImageButton addTaskButton;

    /**
     * The moment the form currently shows. The pickers, the row edit button and Add all read or
     * change this one Calendar, and it is replaced with the current minute after each add or edit.
     */
    private Calendar time;

    /**
     * Backing list shared with tasksAdapter, which is built on this same instance; every change
     * must be followed by notifyDataSetChanged for the rows to update.
     */
    private ArrayList<OscarTask> tasksList;
    private TasksArrayAdapter tasksAdapter;

    private TextView empty = null;

    /**
     * Index in tasksList of the task being edited, or -1 when Add should append a new task.
     */
    private int editPosition = -1;


    /**
     * Passes the contact id as a fragment argument, which onCreate reads before onCreateDialog
     * builds the request.
     */
    public static TasksAppSettingsDialog newInstance(String contactId) {
        TasksAppSettingsDialog fragment = new TasksAppSettingsDialog();
        Bundle args = new Bundle();
        args.putString(KEY_CONTACT_ID, contactId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_settings_tasks, null);

        final ProgressBar loader = (ProgressBar) view.findViewById(R.id.app_settings_loader);
        final LinearLayout body = (LinearLayout) view.findViewById(R.id.app_settings_body);

        final ListView tasksListView = (ListView) body.findViewById(R.id.tasks_list);

        View header = inflater.inflate(R.layout.dialog_app_settings_tasks_header, null);
        // The header holds the entry form and scrolls with the rows. It is added before setAdapter
        // below, as older ListView versions reject headers added afterwards. Positions handed to
        // the inner adapter's getView skip the header, so they index tasksList directly.
        tasksListView.addHeaderView(header);

        // Must be assigned before the adapter is built, because the adapter's constructor takes
        // this list as its data.
        tasksList = new ArrayList<>();
        tasksAdapter = new TasksArrayAdapter();

        dateField = (TextView) header.findViewById(R.id.task_date_view);
        timeField = (TextView) header.findViewById(R.id.task_time_view);
        descField = (EditText) header.findViewById(R.id.task_description);
        taskEdit = (LinearLayout) header.findViewById(R.id.task_edit_buttons);

        // Seconds and milliseconds are cleared so a new task's timestamp falls on the whole minute
        // the form shows.
        time = Calendar.getInstance();
        time.set(Calendar.SECOND,0);
        time.set(Calendar.MILLISECOND,0);

        // Relies on dateField and timeField being found above; fills them from time.
        updateFields();

        tasksListView.setAdapter(tasksAdapter);

        // Keeps the scrolling parent from taking the gesture while a finger is on the list, so the
        // list can scroll inside it; each event is then fed to the list and consumed here.
        tasksListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                return true;
            }
        });


        ImageButton setDateButton = (ImageButton) header.findViewById(R.id.task_date_button);
        ImageButton setTimeButton = (ImageButton) header.findViewById(R.id.task_time_button);

        setDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker's month is zero-based like Calendar's, so it passes through
                        // unchanged; the hour and minute already in time are kept.
                        updateFields(year,monthOfYear,dayOfMonth);
                    }
                };

                new DatePickerDialog(getActivity(), dateListener, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        setTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        updateFields(hourOfDay,minute);
                    }
                };

                // The picker follows the device's 12- or 24-hour setting; the header fields still
                // show the 12-hour form with AM/PM.
                if(DateFormat.is24HourFormat(getActivity())) {
                    new TimePickerDialog(getActivity(), timeListener, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
                } else {
                    new TimePickerDialog(getActivity(), timeListener, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), false).show();
                }
            }
        });

        descField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the error left by an Add with an empty description.
                descField.setError(null);
            }
        });

        addTaskButton = (ImageButton) header.findViewById(R.id.task_add_button);
        addTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the description is checked; time always holds a value.
                if(descField.getText().toString().isEmpty()) {
                    descField.setError("Please enter task description");
                } else {
                    long timestamp = time.getTimeInMillis();
                    String description = descField.getText().toString();

                    // -1 appends; otherwise the chosen task is overwritten in place and edit mode
                    // ends, so the next Add appends again.
                    if(editPosition < 0) {
                        OscarTask task = new OscarTask(timestamp, description);
                        tasksList.add(task);
                    } else {
                        OscarTask task = tasksList.get(editPosition);
                        task.description = description;
                        task.timestamp = timestamp;

                        editPosition = -1;
                    }

                    // Hides the keyboard opened for the description once the task is stored.
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(descField.getWindowToken(), 0);

                    // Keeps rows in ascending time order. Comparing instead of subtracting the
                    // longs avoids overflow; for example 1000 against 2000 gives -1. Equal times
                    // give 0, and since Collections.sort is stable they keep their previous order.
                    // Tasks loaded from the server stay in reply order until the first add sorts
                    // them.
                    Collections.sort(tasksList, new Comparator<OscarTask>() {

                        @Override
                        public int compare(OscarTask o1, OscarTask o2) {
                            int retValue = 0;
                            if (o1.getTimestamp() < o2.getTimestamp()) {
                                retValue = -1;
                            } else if (o1.getTimestamp() > o2.getTimestamp()) {
                                retValue = 1;
                            }
                            return retValue;
                        }
                    });

                    tasksAdapter.notifyDataSetChanged(); //calls getView() for each item in the list
                    setEmptyNotification();

                    // Resets the form to an empty description at the current minute for the next
                    // task.
                    descField.setText("");
                    time = Calendar.getInstance();
                    time.set(Calendar.SECOND,0);
                    time.set(Calendar.MILLISECOND,0);
                    updateFields();
                }
            }
        });

        // Request body is {"id": contact id, "appid": this fragment's tag}; the tag given when the
        // dialog is shown serves as the app id here and in the Save broadcast.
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
                    if(result == null) {
                        loadingErrorOccured = true;
                    } else {
                        // A missing reply, "prefs" object or "tasks" list counts as a load error.
                        // The loader then stays visible and Save sends nothing.
                        JsonObject prefs = result.getAsJsonObject("prefs");
                        if (prefs == null) {
                            loadingErrorOccured = true;
                        } else {
                            JsonArray tasks = prefs.getAsJsonArray("tasks");
                            if (tasks != null) {
                                for (int i = 0; i < tasks.size(); i++) {
                                    JsonObject task = tasks.get(i).getAsJsonObject();
                                    // Each entry is read as {"t": time in epoch milliseconds, "d":
                                    // description}, the same shape Save writes.
                                    long timestamp = task.get("t").getAsLong();
                                    String desc = task.get("d").getAsString();

                                    tasksList.add(new OscarTask(timestamp, desc));
                                }
                                // An empty tasks array still counts as success and shows an empty
                                // list.
                                tasksAdapter.notifyDataSetChanged();

                                // Only this branch reveals the body, which Save checks before
                                // sending.
                                loader.setVisibility(View.GONE);
                                body.setVisibility(View.VISIBLE);
                            } else {
                                loadingErrorOccured = true;
                            }
                        }
                    }
                }
            }
        });

        builder.setView(view);
        builder.setTitle(getResources().getString(R.string.settings_of) + " " + getResources().getString(R.string.app_tasks));

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Sends the whole list, not only the changes, as {"tasks":[{"t":...,"d":...}]}.
                // The local broadcast carries it with the app id and contact id. Sending it on is
                // left to whoever receives "updateAppSettings". Nothing is sent before the tasks
                // have loaded and the body shows, so a Save cannot replace them with a part.
                if(!loadingErrorOccured && body.getVisibility() == View.VISIBLE) {
                    JsonArray tasks = new JsonArray();

                    for(int i = 0; i < tasksList.size(); i++) {
                        long timestamp = tasksList.get(i).getTimestamp();
                        String description = tasksList.get(i).getDescription();

                        JsonObject task = new JsonObject();
                        task.addProperty("t", timestamp);
                        task.addProperty("d", description);
                        tasks.add(task);
                    }
                    JsonObject prefs = new JsonObject();
                    prefs.add("tasks",tasks);

                    Intent broadcastIntent = new Intent("updateAppSettings");
                    broadcastIntent.putExtra("appid", getTag());
                    broadcastIntent.putExtra("id", contactId);
                    broadcastIntent.putExtra("prefs", prefs.toString());

                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
                }
            }
        });

        // Cancel just closes the dialog, so adds, edits and removals made here are dropped.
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
     * Formats time into the two header fields; for example 14:05 shows as "2:05 PM", and the date
     * reads month/day/year with zero-padded parts.
     */
    private void updateFields() {
        SimpleDateFormat dateFormat;
        SimpleDateFormat timeFormat;

        timeFormat = new SimpleDateFormat("h:mm a");
        dateFormat = new SimpleDateFormat("MM/dd/yyyy");

        String dateString = dateFormat.format(time.getTime());
        String timeString = timeFormat.format(time.getTime());
        dateField.setText(dateString);
        timeField.setText(timeString);
    }

    /**
     * Swaps the Add button for Save and Cancel. The listeners are set again on each call, so only
     * the task from the latest edit click is used.
     */
    private void onEditClick(final int position) {
        // Hides Add while editing, so the form can only be committed through Save or dropped
        // through Cancel.
        addTaskButton.setVisibility(View.GONE);
        taskEdit.setVisibility(View.VISIBLE);

        ImageButton save = (ImageButton) taskEdit.findViewById(R.id.task_save_button);
        ImageButton cancel = (ImageButton) taskEdit.findViewById(R.id.task_cancel_button);
        // The task object is kept rather than its index, because rows may be removed while the
        // edit is open.
        final OscarTask task = tasksList.get(position);


        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task's position now, as removing a row moves it; -1 if it was removed
                // itself, so the form is added as a new task.
                editPosition = tasksList.indexOf(task);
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

    /**
     * Leaves edit mode and clears the form back to the current minute. editPosition is reset
     * here, so a Save refused for an empty description leaves no edit pending.
     */
    private void onEditClose() {
        editPosition = -1;
        addTaskButton.setVisibility(View.VISIBLE);
        taskEdit.setVisibility(View.GONE);
        descField.setText("");
        time = Calendar.getInstance();
        time.set(Calendar.SECOND,0);
        time.set(Calendar.MILLISECOND,0);
        updateFields();

    }

    /**
     * monthIndex is zero-based, as DatePicker and Calendar give it; the time of day in time is
     * kept.
     */
    private void updateFields(int year, int monthIndex, int day) {
        time.set(year,monthIndex,day);
        updateFields();
    }

    /**
     * Sets hour (0 to 23) and minute, keeping the date and the zeroed seconds.
     */
    private void updateFields(int hour, int min) {
        time.set(Calendar.HOUR_OF_DAY,hour);
        time.set(Calendar.MINUTE,min);
        updateFields();
    }


    /**
     * One list entry: a time in epoch milliseconds and a description. Add changes these fields
     * directly when a task is edited.
     */
    private class OscarTask {
        private long timestamp;
        private String description;

        OscarTask (long timestamp, String description) {
            this.timestamp = timestamp;
            this.description = description;
        }

        public long getTimestamp() { return timestamp; }
        public String getDescription() { return description; }


    }

    /**
     * Builds every row afresh, without reusing convertView, showing the task's date above its time
     * and wiring its edit and remove buttons.
     */
    private class TasksArrayAdapter extends ArrayAdapter<OscarTask> {
        public TasksArrayAdapter() {
            super(getActivity(), R.layout.entry_tasks, TasksAppSettingsDialog.this.tasksList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.entry_tasks, parent, false);

            TextView timeView = (TextView) rowView.findViewById(R.id.timestamp);
            TextView descView = (TextView) rowView.findViewById(R.id.description);
            ImageButton editTaskButton = (ImageButton) rowView.findViewById(R.id.edit_task);
            ImageButton removeTaskButton = (ImageButton) rowView.findViewById(R.id.remove_task);

            // Each notifyDataSetChanged rebuilds the rows, so the position captured here matches
            // tasksList after every change.
            final OscarTask thisTask = tasksList.get(position);
            final int taskPosition = position;

            final  long timeStamp = thisTask.getTimestamp();
            final String description = thisTask.getDescription();

            Calendar thisTaskTime = Calendar.getInstance();
            thisTaskTime.setTimeInMillis(timeStamp);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
            String dateString = dateFormat.format(thisTaskTime.getTime());
            String timeString = timeFormat.format(thisTaskTime.getTime());

            timeView.setText(dateString + "\n" + timeString);
            descView.setText(thisTask.getDescription());

            editTaskButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Loads the row's time and description into the form; onEditClick then
                    // switches Add to Save and Cancel.
                    time.setTimeInMillis(timeStamp);
                    updateFields();
                    descField.setText(description);

                    onEditClick(position);
                }
            });

            removeTaskButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal is only local until Save broadcasts the list.
                    tasksList.remove(taskPosition);
                    tasksAdapter.notifyDataSetChanged();
                    setEmptyNotification();
                }
            });
            return rowView;
        }
    }

    private void setEmptyNotification() {
        if(empty != null) {
            if (tasksList.isEmpty()) {
                empty.setVisibility(View.VISIBLE);
            } else {
                empty.setVisibility(View.GONE);
            }
        }
    }
}
