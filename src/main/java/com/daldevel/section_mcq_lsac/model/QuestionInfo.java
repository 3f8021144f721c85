package com.daldevel.section_mcq_lsac.model;

/**
 * One question of a review list: its id, number in the section, correct letter, star, and the
 * answer given (null when the question was not answered).
 */
public class QuestionInfo {

    int mIDQuestion;
    int mQNum;
    String mCorrectVal;
    boolean mIsQuesStarred;
    AnsweredInfo mAnsweredInfo;

    public int getIDQuestion() {
        return mIDQuestion;
    }

    public void setIDQuestion(int IDQuestion) {
        this.mIDQuestion = IDQuestion;
    }

    public int getQNum() {
        return mQNum;
    }

    public void setQNum(int QNum) {
        this.mQNum = QNum;
    }

    public void setCorrectVal(String correctVal) {
        this.mCorrectVal = correctVal;
    }

    public void setIsQuesStarred(boolean isQuesStarred) {
        this.mIsQuesStarred = isQuesStarred;
    }

    public AnsweredInfo getAnsweredInfo() {
        return mAnsweredInfo;
    }

    public void setAnsweredInfo(AnsweredInfo answeredInfo) {
        this.mAnsweredInfo = answeredInfo;
    }

    public boolean isAnswered() {
        return mAnsweredInfo != null;
    }

    public boolean isAnsweredCorrectly() {
        return isAnswered() && mAnsweredInfo.isAnsweredCorrectly(mCorrectVal);
    }
}
