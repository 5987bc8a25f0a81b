package com.k12.englishgrammer.Model;

import java.util.List;

/**
 * One practice as start_practice answers it: the topic's questions and the answers already
 * recorded in it.
 */
public class PracticePojo {
    private int practiceId;
    private List<AllQuestionData> all_question_data;
    private List<QuestionPracticedPojo> questionPracticed;

    public int getPracticeId() {
        return practiceId;
    }

    public List<AllQuestionData> getAll_question_data() {
        return all_question_data;
    }

    public List<QuestionPracticedPojo> getQuestionPracticed() {
        return questionPracticed;
    }
}
