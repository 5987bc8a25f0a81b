package com.k12.englishgrammer.Model;

/**
 * One answer the student has recorded in a topic.
 */
public class QuestionPracticedPojo {
    private boolean is_correct;

    public boolean isIs_correct() {
        return is_correct;
    }
}
