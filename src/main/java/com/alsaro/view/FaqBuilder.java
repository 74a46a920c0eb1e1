/*
 * Two parallel lists back the adapter: questions holds the group texts, and answers holds the list
 * of paragraphs for each question at the same index. Each add method appends and then calls
 * notifyDataSetChanged, so an attached ExpandableListView redraws. Rows are single text views
 * inflated from platform layouts and recycled through convertView.
 */
package com.alsaro.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Questions and answers for an expandable list: each question is a group, and each answer added
 * after it is one paragraph (child row) under it, in the order added.
 */
public class FaqBuilder extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    private final List<String> questions = new ArrayList<>();
    /**
     * Always the same length as questions, because addQuestion grows both lists together;
     * getChildrenCount relies on this.
     */
    private final List<List<String>> answers = new ArrayList<>();

    public FaqBuilder(Activity activity) {
        this.inflater = activity.getLayoutInflater();
    }

    public void addQuestion(String question) {
        questions.add(question);
        answers.add(new ArrayList<>());
        notifyDataSetChanged();
    }

    /**
     * Adds a paragraph to the last question.
     */
    public void addAnswer(String answer) {
        // Needs at least one earlier addQuestion. With none, answers is empty and get(-1) throws
        // IndexOutOfBoundsException.
        answers.get(answers.size() - 1).add(answer);
        notifyDataSetChanged();
    }

    public void addQuestionAndAnswer(String question, String answer) {
        addQuestion(question);
        addAnswer(answer);
    }

    @Override
    public int getGroupCount() {
        return questions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return answers.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return questions.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return answers.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids and count as stable because items are only ever appended, never
        // removed or reordered. Child ids are only unique within their group.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return textRow(android.R.layout.simple_expandable_list_item_1, questions.get(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return textRow(android.R.layout.simple_list_item_1, answers.get(groupPosition).get(childPosition), convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows cannot be selected, so clicking a paragraph does nothing.
        return false;
    }

    private View textRow(int layout, String text, View convertView, ViewGroup parent) {
        // Both platform layouts contain android.R.id.text1, so a recycled row and a fresh one are
        // filled the same way.
        View row = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(text);
        return row;
    }
}
