/*
 * Holds one recorded answer with its session, category, chosen answer id, letter and timestamp, as
 * ReviewDbUtil fills it from the answered table.
 */
package com.daldevel.section_mcq_lsac.model;

public class AnsweredInfo {

    int mIDSession;
    int mIDAnswer;
    int mIDCat;
    String mTs;
    String mLetter;

    public Integer getIDSession() {
        return mIDSession;
    }

    public void setIDSession(int IDSession) {
        this.mIDSession = IDSession;
    }

    public int getIDCat() {
        return mIDCat;
    }

    public void setIDCat(int mIDCat) {
        this.mIDCat = mIDCat;
    }

    public String getTs() {
        return mTs;
    }

    public void setTs(String ts) {
        this.mTs = ts;
    }

    public String getLetter() {
        return mLetter;
    }

    public void setLetter(String letter) {
        this.mLetter = letter;
    }

    public Integer getIDAnswer() {
        return mIDAnswer;
    }

    public void setIDAnswer(int IDAnswer) {
        this.mIDAnswer = IDAnswer;
    }

    /**
     * Compares the letters ignoring case, so the letter "b" matches the correct value "B".
     */
    public boolean isAnsweredCorrectly(String correctAnswer){
        return getLetter().equalsIgnoreCase(correctAnswer);
    }
}
