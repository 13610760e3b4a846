/*
 * Supplies the character bundled with the app. prepare loads its picture and its three texts from
 * app resources, the getters return those cached values, and getUid returns CharacterManager's
 * default id. The text getters return null until prepare has run. resetState sets the inherited
 * state to 1, and getView uses that value as an index into the characters_state array.
 */
package com.norlaren.android.advisor.character.data;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.character.CharacterManager;

public class BuiltinCharacterData extends CharacterData {
    private String name;
    private String shortDesc;
    private String desc;

    @Override
    public void prepare(Context context) throws Exception {
        image = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_char);
        name = context.getString(R.string.default_char_name);
        shortDesc = context.getString(R.string.default_char_short_desc);
        desc = context.getString(R.string.default_char_desc);
    }

    @Override
    public void resetState() {
        state = 1;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getShortDescription() {
        return shortDesc;
    }

    @Override
    public String getDescription() {
        return desc;
    }

    @Override
    public String getUid() {
        return CharacterManager.DEFAULT_CHARACTER_ID;
    }
}
