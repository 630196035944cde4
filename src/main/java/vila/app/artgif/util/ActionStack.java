package vila.app.artgif.util;

import android.graphics.Path;
import android.util.Log;

import java.util.ArrayList;

public class ActionStack {
    public static abstract class Action {
    }

    /**
     * The path is copied, so later edits to the caller's Path do not alter the stored action.
     */
    public static class PathAction extends Action {
        public Path path;
        public int color;
        public int strokeWidth;
        public int pathExtra;
        public int pathMode;

        public PathAction(int color, Path path, int strokeWidth, int pathMode) {
            this.color = color;
            this.path = new Path(path);
            this.strokeWidth = strokeWidth;
            this.pathMode = pathMode;
        }

        public PathAction(int color, Path path, int strokeWidth, int pathMode, int frame) {
            this.color = color;
            this.path = new Path(path);
            this.strokeWidth = strokeWidth;
            this.pathMode = pathMode;
            // Only this constructor sets pathExtra. The other leaves it 0.
            this.pathExtra = frame;
        }
    }

    public ArrayList<Action> actions = new ArrayList<>();
    public int currentIndex;

    /**
     * Adding while not at the end drops every action after currentIndex. currentIndex always ends
     * on the new last action. On an empty list it becomes 0.
     */
    public void addAction(Action action) {
        Log.d("VINH", "add action " + actions.size() + " " + currentIndex);
        if (currentIndex >= actions.size() - 1) {
            actions.add(action);
            currentIndex = actions.size() - 1;
        } else {
            for (int i = actions.size() - 1; i > currentIndex; i--) {
                actions.remove(i);
            }
            actions.add(action);
            currentIndex = actions.size() - 1;
        }
    }

}
