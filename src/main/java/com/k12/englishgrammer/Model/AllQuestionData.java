package com.k12.englishgrammer.Model;

/**
 * One question: question and correctAns are JSON texts whose values are HTML.
 */
public class AllQuestionData {
    private int id;
    private String question;
    private String correctAns;

    public int getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public String getCorrectAns() {
        return correctAns;
    }
}
