/*
 * Keeps an undo history of drawing actions in a list, with currentIndex marking the latest applied
 * one. PathAction snapshots a path together with its type, color and stroke width. addAction
 * appends, and when currentIndex sits behind the end it first drops every later entry, so no redo
 * entries outlive a new action.
 */
package vila.app.artgif.util;

import android.graphics.Path;
import android.util.Log;

import java.util.ArrayList;

public class ActionStack {
    public static abstract class Action {
    }

    public static class PathAction extends Action {
        public Path path;
        public int type;
        public int color;
        public int lastPointIndex;
        public int strokeWidth;

        public PathAction(int type, Path path, int color, int strokeWidth) {
            this.type = type;
            // Copies the caller's path so later edits to it do not change the stored action.
            this.path = new Path(path);
            this.color = color;
            this.strokeWidth = strokeWidth;
        }

        public PathAction(int type, Path path, int color, int strokeWidth, int lastPointIndex) {
            this.type = type;
            this.path = new Path(path);
            this.color = color;
            this.strokeWidth = strokeWidth;
            // Only this constructor sets lastPointIndex. The other leaves it 0.
            this.lastPointIndex = lastPointIndex;
        }
    }

    public ArrayList<Action> actions = new ArrayList<>();
    public int currentIndex;

    public void addAction(Action action) {
        Log.d("VINH", "add action " + actions.size() + " " + currentIndex);
        // Example: five actions with currentIndex 2 take the else branch, which removes indices 4
        // and 3 and then appends, leaving four entries and currentIndex 3. An empty list passes
        // this test because 0 >= -1.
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
