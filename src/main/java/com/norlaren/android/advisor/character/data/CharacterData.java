/*
 * Base class for a selectable character. Subclasses supply the texts, the uid, a state reset and a
 * prepare step that fills the shared image, and this class turns that data into a list row.
 * getView inflates the row layout once, keeps it in a field and refills title, comment, icon and
 * state text on every call, so each instance owns a single row view. The state field is used as an
 * index into the characters_state string array.
 */
package com.norlaren.android.advisor.character.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlaren.android.advisor.R;

public abstract class CharacterData {
    protected Bitmap image;
    protected int state;
    private View view;

    public abstract String getName();
    public abstract String getShortDescription();
    public abstract String getDescription();
    public abstract String getUid();
    public abstract void resetState();
    public abstract void prepare(Context context) throws Exception;

    public int getRevision() {
        // Characters without a revision report Integer.MAX_VALUE; ExternalCharacterData overrides
        // this with the revision read from its XML.
        return Integer.MAX_VALUE;
    }

    public View getView(final ViewGroup parent, LayoutInflater inflater) {
        if (view == null) {
            view = inflater.inflate(R.layout.character_item_layout, parent, false);
        }

        TextView title = (TextView) view.findViewById(R.id.textTitle);
        TextView comment = (TextView) view.findViewById(R.id.textComment);
        ImageView icon = (ImageView) view.findViewById(R.id.imageIcon);

        title.setText(this.getName());
        comment.setText(this.getShortDescription());
        icon.setImageBitmap(image);

        String[] states = parent.getContext()
                .getResources()
                .getStringArray(R.array.characters_state);
        // State must be a valid index into characters_state, otherwise this line throws
        // ArrayIndexOutOfBoundsException.
        String state = states[this.state];
        TextView textState = (TextView) view.findViewById(R.id.textState);
        textState.setText(state);

        return view;
    }

    public Bitmap getIcon() {
        return image;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
