/*
 * Supplies rows for a list of song history: the constructor keeps the caller's song list and
 * creates an image loader with a cleared cache. getView reuses or inflates a song_item row, then
 * fills its title, artist, time and image from the song at that position.
 */
package com.calteto.m7c9eca69a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<Song> objects;
	public ImageLoader imageLoader; 
	
	/**
	 * The list is not copied, so the caller's list at draw time decides the row count and
	 * contents.
	 */
	SongHistoryListAdapter(Context context, ArrayList<Song> objects) {
		ctx = context;
		this.objects = objects;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    imageLoader=new ImageLoader();
	    imageLoader.clearCache();
	}

	// кол-во элементов
	@Override
	public int getCount() {
		return objects.size();
	}

	// элемент по позиции
	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	// id по позиции
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when songs are inserted or removed.
		return position;
	}

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// используем созданные, но не используемые view
		View view = convertView;
		// Only a null convertView is inflated; a recycled row keeps its old views and is refilled
		// below.
		if (view == null) {
			view = lInflater.inflate(R.layout.song_item, parent, false);
		}

		// заполняем View в пункте списка данными песни: название, исполнитель,
		// время и картинка
		if (position < getCount()) {
			Song s = getSong(position);
			if (s != null) {
				((TextView) view.findViewById(R.id.songTitle)).setText(s.title);
				((TextView) view.findViewById(R.id.songArtist)).setText(s.artist);
				((TextView) view.findViewById(R.id.songTime)).setText(s.time);
				imageLoader.DisplayImage(s.imageUrl, (ImageView) view.findViewById(R.id.songImage), R.drawable.avatar); 
			}

		}

		return view;
	}


	// песня по позиции
	Song getSong(int position) {
		// getItem returns Object, so the result is cast back to Song.
		return ((Song) getItem(position));
	}

	

}
