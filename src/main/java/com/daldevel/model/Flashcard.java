package com.daldevel.model;

public class Flashcard
{
    public int mID; //Flashcard id

    public String mCategory; //Category name

    public String mQuestion; //Front side (HTML)

    public String mAnswer; //Back side (HTML)

    public Integer mGivenAnswer; //1 = correct, 0 = incorrect, null = not answered yet


    public Flashcard(int id, String category, String question, String answer)
    {
        mID = id;
        mCategory = category;
        mQuestion = question;
        mAnswer = answer;
    }
}
