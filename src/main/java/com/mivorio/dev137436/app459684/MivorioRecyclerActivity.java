package com.mivorio.dev137436.app459684;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * A screen whose layout holds a RecyclerView with id recycler, listing the rows of a cursor by
 * their title and thumb columns; the thumbnail is loaded with Glide.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    private Cursor cursor;
    private final RecyclerView.Adapter<RowHolder> adapter = new RecyclerView.Adapter<RowHolder>() {
        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.youtube_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            cursor.moveToPosition(position);
            holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            Glide.with(MivorioRecyclerActivity.this)
                    .load(cursor.getString(cursor.getColumnIndexOrThrow("thumb")))
                    .into(holder.thumb);
        }

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }
    };

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView thumb;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            thumb = view.findViewById(R.id.thumb);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
    }

    /** Shows the rows of cursor (null: none). The caller owns the cursor and closes it. */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        adapter.notifyDataSetChanged();
    }
}
