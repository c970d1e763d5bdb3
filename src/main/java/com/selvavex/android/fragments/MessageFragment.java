package com.selvavex.android.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavex.android.MessageFilter;
import com.selvavex.android.client.R;
import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.objects.TelServeClientException;
import com.selvavex.android.objects.TelServeMessageUpdater;
import com.selvavex.android.sync.TelServeClient;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A fragment that can dynamically filter messages
 */
public class MessageFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    MessageCursorAdapter cursorAdapter;
    /**
     * Column order is not relied on, because bindView looks every column up by name; but each name
     * here must exist in the messages table or getColumnIndex returns -1 and the read fails.
     */
    final static String[] MESSAGE_DISPLAY_PROJECTION = new String[] {
            "_id",
            "TELSERVE_ID",
            "TIMESTAMP",
            "PAYLOAD",
            "STATUS",
            "PRIORITY",
            "PRIORITY_HIGH",
    };
    private List<MessageFilter> currentFilters = new ArrayList<MessageFilter>();

    /**
     * Filters are joined with "and", so each addition narrows the list; restarting loader 0
     * rebuilds the query with the new clause.
     */
    public void addFilter(MessageFilter f) {
        currentFilters.add(f);
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Removal uses the filter's equals, so only a matching instance is dropped; if none matches
     * the loader still restarts with the same query.
     */
    public void removeFilter(MessageFilter f) {
        currentFilters.remove(f);
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * With filters whose fragments are "A" and "B" this returns "A and B"; with no filters it
     * returns "", which onCreateLoader replaces with null so every row is selected.
     */
    private String getWhereClause() {
        String ret = "";

        for (MessageFilter f : currentFilters) {
            if (ret.length() > 0) {
                ret += " and ";
            }
            ret += f.whereClauseFragment;
        }

        return ret;
    }

    @Override
    public void onActivityCreated(Bundle saveState) {
        super.onActivityCreated(saveState);
        setEmptyText("EMPTY");

        // Create an empty adapter we will use to display the loaded data.
        cursorAdapter = new MessageCursorAdapter(getActivity(), null);
        setListAdapter(cursorAdapter);

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarting on every start reloads the list after returning to the fragment, even when
        // loader 0 already holds a cursor.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        Ln.d("[MTA-89] MFrag click on item " + id);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle b) {
        Ln.d("[MTA-89] onCreateLoader");
        // This is called when a new Loader needs to be created. This
        // sample only has one Loader, so we don't care about the ID.
        Uri u = SelvavexContract.Messages.URI;

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(getActivity(), u, MESSAGE_DISPLAY_PROJECTION, currentFilters.size() > 0 ? getWhereClause() : null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cLoader, Cursor c) {
        Ln.d("[MTA-89] onLoadFinished");
        // Swap the new cursor in. (The framework will take care of closing the
        // old cursor once we return.)
        cursorAdapter.swapCursor(c);
        // The cursor is dereferenced here, so this line assumes the loader never delivers a null
        // cursor.
        Ln.d("[MTA-89] Swapping in " + c.getCount() + " rows");

        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cLoader) {
        Ln.d("[MTA-89] onLoaderReset");
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        cursorAdapter.swapCursor(null);
    }

    private class MessageCursorAdapter extends CursorAdapter {
        LayoutInflater li =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public MessageCursorAdapter(Context context, Cursor cursor) {
            // Integer.MIN_VALUE sets no flag bit that CursorAdapter defines, so the adapter
            // neither requeries nor observes content changes itself; fresh data arrives only
            // through swapCursor.
            super(context, cursor, Integer.MIN_VALUE);
            Ln.d("[MTA-89] MCA Constructor");
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            TextView date = (TextView) v.findViewById(R.id.Date);
            TextView message = (TextView) v.findViewById(R.id.message);
            TextView status = (TextView) v.findViewById(R.id.status);
            int priority = 0;
            long epochTime = c.getLong(c.getColumnIndex("TIMESTAMP"));

            // Fudging timezone offset and daylight savings time offset as it was showing GMT time
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(epochTime);
            Date dt = cal.getTime();
            // Subtracts the default zone's offset at the message's own time from the stored time.
            // For example, in a zone at UTC-5 with no DST the offsets total -18,000,000 ms, so five
            // hours are added before formatting.
            long dstAdjustedTime =
                    dt.getTime()
                            - (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
            Date dt1 = new Date(dstAdjustedTime);
            date.setText(" " + sdf.format(dt1));
            // Fudged offset ends

            msgString = c.getString(c.getColumnIndex("PAYLOAD"));
            // Pipe characters in the payload are shown as spaces; the brackets keep the pipe
            // literal rather than an alternation.
            msgString = msgString.replaceAll("[|]", " ");
            message.setText(msgString);

            // The tag carries the message's TELSERVE_ID so the long-press listener can recover it
            // after the view is recycled for another row.
            v.setTag(c.getInt(c.getColumnIndex("TELSERVE_ID")));

            int prio_high = c.getInt(c.getColumnIndex("PRIORITY_HIGH"));
            // PRIORITY may be absent from the cursor, in which case it counts as 0.
            priority =
                    c.getColumnIndex("PRIORITY") == -1 ? 0
                            : c.getInt(c.getColumnIndex("PRIORITY"));
            int read = c.getInt(c.getColumnIndex("STATUS"));

            // Red marks high priority: either the PRIORITY_HIGH flag or a PRIORITY of 99 or more.
            if (prio_high >= 1 || priority > 98) {
                message.setTextColor(Color.RED);
            } else {
                message.setTextColor(Color.BLACK);
            }

            if (read == 0) {
                status.setText("*");
                date.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                status.setText(" ");
                date.setTypeface(Typeface.DEFAULT);
            }

            // A new listener is attached on every bind, replacing the previous one, so it always
            // reads the tag of the row currently shown.
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    final int messageTelserveId = Integer.parseInt("" + v.getTag());
                    Ln.d("[MTA-89] Long press " + messageTelserveId);

                    // The "*" set in bindView marks an unread row; read rows open no dialog.
                    if (((TextView) v.findViewById(R.id.status)).getText().toString().contains("*")) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Message")
                                .setMessage("Mark the message as read?")
                                .setPositiveButton("Mark Read",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Ln.d("[MTA-89] Marking as read...");

                                                // The row is updated on screen at once rather than
                                                // waiting for the loader to deliver the changed
                                                // status.
                                                new MarkAsRead().execute(messageTelserveId);
                                                ((TextView) v.findViewById(R.id.status)).setText(" ");
                                                ((TextView) v.findViewById(R.id.Date))
                                                        .setTypeface(Typeface.DEFAULT);
                                            }
                                        }).setNegativeButton("Do Nothing", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Ln.d("[MTA-89] Nothing doing.");
                                        // User cancelled the dialog
                                    }
                                }).show();
                    }
                    // Returning false leaves the long press unconsumed, so the normal click
                    // handling may still run.
                    return false;
                }
            });
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup vg) {
            return li.inflate(R.layout.message_item, vg, false);
        }
    }

    private class MarkAsRead extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... params) {
            int markReadId = params[0];
            // optimistically mark the message as read
            ContentValues cv = new ContentValues();
            // STATUS 1 is the read state that bindView tests against 0.
            cv.put("STATUS", 1);
            // The local row is marked read before the server call and is not rolled back if that
            // call fails; the failure only surfaces as a toast.
            getActivity()
                    .getContentResolver()
                    .update(Uri.withAppendedPath(SelvavexContract.Messages.URI, "" + markReadId), cv,
                            "", new String[] {});


            String msg = null;

            TelServeMessageUpdater messageUpdater =
                    TelServeClient.getInstance(getContext()).getMessageUpdater();
            try {
                messageUpdater.markMessageRead(params[0]);
            } catch (TelServeClientException e) {

                Ln.e(e.getMessage());
                // A non-null message is passed to onPostExecute, which shows it; success returns
                // null and nothing is shown.
                msg = e.getToastMessage(getActivity());
            }

            return msg;
        }


        @Override
        protected void onPostExecute(String msg) {
            if (msg != null && msg.length() > 0) {
                SelvavexUtilities.showToast(getActivity(), msg);
            }

        }

    }

    private String msgString;
    /**
     * Shared by all instances, so it is used only from bindView on the main thread.
     */
    static final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy  h:mm a");
}
