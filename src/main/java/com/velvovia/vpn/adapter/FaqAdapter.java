/*
 * Supplies an expandable FAQ list from two string arrays picked by name at construction. Each
 * group shows one question, and its single child shows the answer at the same index; ids come from
 * positions.
 */
package com.velvovia.vpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import free.indiavpn.unblock.proxy.R;

/**
 * Questions as groups, each with its answer as the only child. A type's texts are the string
 * arrays faq_questions_&lt;type&gt; and faq_answers_&lt;type&gt;, in the same order.
 */
public class FaqAdapter extends BaseExpandableListAdapter {
    private Context context;
    private String[] questions;
    private String[] answers;

    public FaqAdapter(Context context, String type) {
        this.context = context;
        // The resource name is built at runtime, e.g. type "vpn" looks up faq_questions_vpn; an
        // unknown name gives id 0 and getStringArray then throws Resources.NotFoundException.
        questions = context.getResources().getStringArray(context.getResources().getIdentifier("faq_questions_" + type, "array", context.getPackageName()));
        answers = context.getResources().getStringArray(context.getResources().getIdentifier("faq_answers_" + type, "array", context.getPackageName()));
    }

    @Override
    public int getGroupCount() {
        // The group count follows the questions, so the answers array must have at least as many
        // items.
        return questions.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return questions[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return answers[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Each group has one child, so child ids are always 0; the group id tells the rows apart.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_faq_question_item, parent, false);
        }
        ((TextView) convertView).setText(questions[groupPosition]);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_faq_answer_item, parent, false);
        }
        ((TextView) convertView).setText(answers[groupPosition]);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers are for reading only; tapping one does nothing.
        return false;
    }
}
