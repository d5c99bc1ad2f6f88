/*
 * Shows user-name strings as RecyclerView rows and reports row taps to a registered listener,
 * along with the tapped position. When the highlighted name's row is bound, it slides in and its
 * background fades from red. The highlight happens once: after the slide ends, the stored name is
 * cleared. setItems replaces the names and the highlight together, then redraws every row.
 */
package com.evdanor.auxiliummobilesolutions;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ChatUsersAdapter extends RecyclerView.Adapter {
  private Context context;

  /**
   * This is the same list object the constructor received. Its elements are read as Strings, so
   * any other element type fails the cast in getItem.
   */
  private List items;
  private OnItemClickListener itemClickListener;
  private String highlightedUser;

  public ChatUsersAdapter(Context context, List items, String highlightedUser) {
    this.context = context;
    this.items = items;
    this.highlightedUser = highlightedUser;
  }

  public static  class UserViewHolder extends RecyclerView.ViewHolder {
    TextView nameView;

    public UserViewHolder(View v) {
      super(v);

      nameView = v.findViewById(R.id.chatListUserName);
    }
  }

  public interface OnItemClickListener {
    void onItemClick(View view, int pos);
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    itemClickListener = listener;
  }

  /**
   * Refills the constructor's list in place rather than replacing the reference, then rebinds all
   * rows so the new highlight is applied.
   */
  public void setItems(List items, String highlightedUser) {
    this.items.clear();
    this.items.addAll(items);
    this.highlightedUser = highlightedUser;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((UserViewHolder)holder, position);
  }

  public String getItem(int pos) {
    return (String)items.get(pos);
  }

  public boolean hasItem(String userName) {
    return items.contains(userName);
  }

  public void bindItem(final UserViewHolder holder, int position) {
    String user = getItem(position);

    holder.nameView.setText(user);
    holder.itemView.setOnClickListener(view -> {
      handleItemClick(holder, view);
    });

   // The highlighted user slides in and fades from red back to its normal background
   if (user.equals(highlightedUser)) {
      final Animation animation = AnimationUtils.loadAnimation(context, R.anim.listview_animation_left_to_right);

      holder.nameView.startAnimation(animation);

      // The listener can be attached after startAnimation because that call only schedules the
      // slide for the next frame, so onAnimationStart still fires.
      animation.setAnimationListener(new Animation.AnimationListener() {
        private void applyAnimatedColor(UserViewHolder holder, ValueAnimator va) {
          holder.nameView.setBackgroundColor((Integer)va.getAnimatedValue());
        }

        @Override
        public void onAnimationStart(Animation mAnimation) {
          int colorFrom = holder.nameView.getDrawingCacheBackgroundColor();
          int colorTo = Color.parseColor("#c9312b");

          // The fade runs from red to the view's drawing-cache background colour, not its current
          // background. With the accelerating curve, at 1000 of the 2000 ms the fraction is 0.25,
          // so the colour is only a quarter of the way back from red.
          ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorFrom);

          colorAnimation.setDuration(2000);
          colorAnimation.setInterpolator(new AccelerateInterpolator());
          colorAnimation.addUpdateListener(animator -> applyAnimatedColor(holder, animator));
          colorAnimation.start();
        }

        @Override
        public void onAnimationEnd(Animation mAnimation) {
          // Once this is cleared, a later bind of the same name fails the equals check and does
          // not animate again.
          highlightedUser = "";
        }

        @Override
        public void onAnimationRepeat(Animation mAnimation) {
        }
      });
    }
  }

  private void handleItemClick(UserViewHolder holder, View view) {
    if (itemClickListener != null) {
      final int position = holder.getAdapterPosition();

      // While its row is being removed, the holder has no position, and the tap is dropped.
      if (position != RecyclerView.NO_POSITION) {
        itemClickListener.onItemClick(holder.itemView, position);
      }
    }
  }

  @Override
  public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView adds the row to the parent itself.
    View v = LayoutInflater.from(context).inflate(R.layout.custom_chat_users_row, parent, false);

    return new UserViewHolder(v);
  }
}
