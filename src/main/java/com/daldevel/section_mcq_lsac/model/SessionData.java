/*
 * Collects the answered questions of one session. getAnsweredQuestions sorts the stored list in
 * place by question number on every call and returns that same list, so all callers share it.
 */
package com.daldevel.section_mcq_lsac.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionData {

    int mIDSession;
    List<QuestionInfo> mAnsweredList;


    public SessionData(int sessionID) {
        mIDSession = sessionID;
        mAnsweredList = new ArrayList<>();
    }

    public void addAnsweredQues(QuestionInfo info){
        mAnsweredList.add(info);
    }

    public List<QuestionInfo> getAnsweredQuestions(){
        Collections.sort(mAnsweredList, (question, question2) -> question.getQNum() - question2.getQNum());
        return mAnsweredList;
    }

}
