/*
 * Binds the frames of a FramePreviewManager to a RecyclerView strip of thumbnails. Each row shows
 * a one-based frame number and that frame's bitmap, drawn over either the shared background image
 * or the picked color. The row count comes from frames.strokes and the images from frames.bitmaps,
 * so the two lists can differ in length. A tap passes the index to the hosting DrawMainActivity,
 * stores it in selected and rebinds every row, so only that row stays fully opaque; a long press
 * opens the frame menu and stores longPressed. Both listeners cast the context to
 * DrawMainActivity, so the adapter needs that activity as its context.
 */
package vila.app.artgif;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vila.app.artgif.R;

import vila.app.artgif.draw.FramePreviewManager;
import vila.app.artgif.util.BitmapUtil;

public class FrameAdapter extends RecyclerView.Adapter {
        Context context;
        FramePreviewManager frames;
        /**
         * Index of the highlighted row; within this class only a tap made while enabled changes
         * it.
         */
        int selected = 0;
        int longPressed = 0;
        /**
         * Gates both listeners: when false, taps and long presses do nothing, though a long press
         * is still consumed.
         */
        public boolean enabled = false;
        @Override
        public int getItemCount() {
            return frames.strokes.size();
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup,i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
            bindItem((FrameHolder)vh,i);
        }

        /**
         * The selected row gets the accent background, a white number and full opacity on label
         * and thumbnail; every other row gets a gray label and 20% alpha. Both branches set every
         * property, so a recycled row never keeps the other row's styling.
         */
        public void highlightSelected(FrameHolder holder, int i) {
            if (i == selected) {
                holder.number.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                holder.number.setTextColor(Color.WHITE);
                holder.number.setAlpha(1f);
                ((LinearLayout) holder.bitmap.getParent()).setAlpha(1f);
            }
            else {
                holder.number.setTextColor(Color.BLACK);
                holder.number.setBackgroundColor(Color.GRAY);
                holder.number.setAlpha(0.2f);
                ((LinearLayout) holder.bitmap.getParent()).setAlpha(0.2f);
            }
        }

        public void bindItem(final FrameHolder holder, final int i) {
            // Labels are one-based: position 0 shows 1.
            holder.number.setText("" + (i + 1));
            highlightSelected(holder, i);

            // Rows at or past bitmaps.size() get a number and a highlight, and no image or
            // background, which a recycled row would otherwise keep.
            if (i<frames.bitmaps.size()) {
                holder.bitmap.setImageBitmap(frames.bitmaps.get(i));

                // Background mode 2 puts the shared background image behind the frame; any other
                // mode, or an unusable bitmap, falls back to the picked color.
                if (DrawMainActivity.backgroundMode == 2 && BitmapUtil.isValidBitmap(DrawMainActivity.backgroundBitmap)) {

                    BitmapDrawable dr = new BitmapDrawable(DrawMainActivity.backgroundBitmap);
                    ((LinearLayout) holder.bitmap.getParent()).setBackground(dr);

                }
                else {

                    ((LinearLayout) holder.bitmap.getParent()).setBackgroundColor(DrawView.pickedColor);
                }
            } else {
                holder.bitmap.setImageDrawable(null);
                ((LinearLayout) holder.bitmap.getParent()).setBackground(null);
            }


            ((LinearLayout)holder.bitmap.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (enabled) {
                        ((DrawMainActivity) context).selectFrame(i);
                        selected = i;
                        // The full refresh is posted 10 ms later instead of running inside the
                        // click, so every row is rebound and re-highlighted after selectFrame has
                        // returned.
                        holder.number.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        }, 10);
                    }
                }
            });
            ((LinearLayout)holder.bitmap.getParent()).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (enabled) {
                        Log.d("VINH", "set on long click");
                        ((DrawMainActivity) context).showFrameMenu(v, i, i == selected);
                        longPressed = i;
                    }

                    // Returning true consumes the long press even when disabled, so no tap is
                    // delivered after it.
                    return true;
                }
            });

        }



        public FrameHolder createHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView adds the item view to its parent itself.
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.frame_item, viewGroup, false);
            return new FrameHolder(itemView);
        }
        public class FrameHolder extends RecyclerView.ViewHolder {
            public TextView number;
            public ImageView bitmap;

            /**
             * Caches both child views; bindItem and highlightSelected require the thumbnail's
             * parent to be a LinearLayout.
             */
            public FrameHolder(View v) {
                super(v);
                number = (TextView)v.findViewById(R.id.frame_item_number);
                bitmap = (ImageView) v.findViewById(R.id.frame_item_bitmap);

            }
        }

        public FrameAdapter(Context con, FramePreviewManager m) {
            this.context = con;
            this.frames = m;
            // Both listeners respond from construction on.
            enabled = true;
        }
    }
