/*
 * Shows the station's played-song history in a list. On every resume a background thread fetches
 * "History" through APIManager, splits each track title into artist and song and builds Song rows,
 * adding the artwork URL only when the config is live. The rows then replace the contents of the
 * adapter's list on the UI thread of the attached activity, so the list view, adapter and songs
 * share one ArrayList.
 */
package com.calteto.m7c9eca69a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    View rootView;
    Activity activity;
    /**
     * The list handed to the adapter; it is changed only on the UI thread, followed by
     * notifyDataSetChanged.
     */
    ArrayList<Song> songs = new ArrayList<>();
    SongHistoryListAdapter songHistoryListAdapter;

    /**
     * Keeps the activity for runOnUiThread in getHistory; it stays null if the context is not an
     * Activity.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Each resume starts a new thread; each replaces the whole list on the UI thread.
        getHistory();

        super.onResume();
    }

    /**
     * The adapter is given the songs list that getHistory refills later.
     */
    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);

        ListView lvObj = (ListView) rootView.findViewById(R.id.lvMain);

        lvObj.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        new Thread() {
            public void run() {
                // Runs off the main thread because the fetch goes to the server.
                JSONObject jsonObject = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();
                String artist;
                String songTitle;

                if (jsonObject != null) {
                    try {
                        JSONArray tracks = jsonObject.getJSONArray("tracks");
                        // Rows are read here, and the adapter's own list changes only on the UI
                        // thread below.
                        final ArrayList<Song> rows = new ArrayList<>();

                        for (int i = 0; i < tracks.length(); i++) {
                            // The response variable is reused for each track, so the top-level
                            // object is no longer needed past this point.
                            jsonObject = tracks.getJSONObject(i);

                            // Same split as the notification updater: "Artist - Song" gives artist
                            // and title, a title without " - " leaves the artist empty, and " - "
                            // alone leaves both empty.
                            if (!jsonObject.getString("title").contains(" - ")) {
                                artist = "";
                                songTitle = jsonObject.getString("title");
                            } else {
                                String[] songArr = jsonObject.getString("title").split(" - ");

                                if (songArr.length == 0) {
                                    artist = "";
                                    songTitle = "";
                                } else if (songArr.length == 1) {
                                    artist = "";
                                    songTitle =  songArr[0];
                                } else {
                                    artist = songArr[0];
                                    songTitle = songArr[1];
                                }
                            }

                            // Live mode stores the track's artwork URL as the small image; the
                            // large image URL and time are always empty.
                            if (config.getLive()) {
                                rows.add(
                                        new Song(
                                                songTitle,
                                                artist,
                                                jsonObject.getString("artwork_url"),
                                                "",
                                                ""
                                        )
                                );
                            } else {
                                rows.add(
                                        new Song(songTitle, artist, "", "", ""));
                            }
                        }

                        // Posts after all rows are read; a JSONException partway through skips
                        // this, so the list keeps the rows it shows.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(rows);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
