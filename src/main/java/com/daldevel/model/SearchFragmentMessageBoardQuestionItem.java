/*
 * Holds one question row of the message board search list: the question id, its text, its number
 * in the section and its passage label. getItemType returns 2, unlike the exam row's 1, so a list
 * holding both row kinds can tell them apart.
 */
package com.daldevel.model;

public class SearchFragmentMessageBoardQuestionItem extends SearchFragmentMessageBoardBaseItem
{
    private int mQuestionID;

    private String mQuestionText;

    private int mQuestionPosition; //Question number within the section, from 1

    private String mPassageDescription; //"Passage N" / "Game N", or "" for a question without one


    public SearchFragmentMessageBoardQuestionItem(int questionID, String questionText, int questionPosition, String passageDescription)
    {
        mQuestionID = questionID;
        mQuestionText = questionText;
        mQuestionPosition = questionPosition;
        mPassageDescription = passageDescription;
    }


    public int getQuestionID()
    {
        return mQuestionID;
    }

    public String getQuestionText()
    {
        return mQuestionText;
    }

    public int getQuestionPosition()
    {
        return mQuestionPosition;
    }

    public String getPassageDescription()
    {
        return mPassageDescription;
    }

    @Override
    public int getItemType()
    {
        return 2;
    }
}
