/*
 * Immutable holder for one topic row: its id and name, the answered and total question counts, its
 * video reference and the id of the level it belongs to, all set once by the constructor.
 */
package com.k12.englishgrammer.Listitems;

public class TopicListitem {
    private int id;
    private String topicName;
    /**
     * Stored as given next to totalQuestions; nothing here relates the two or turns them into a
     * percentage.
     */
    private int questionsAttempted;
    private int totalQuestions;
    private String video;
    private int levelId;

    public TopicListitem(int id, String topicName, int questionsAttempted, int totalQuestions, String video, int levelId) {
        this.id = id;
        this.topicName = topicName;
        this.questionsAttempted = questionsAttempted;
        this.totalQuestions = totalQuestions;
        this.video = video;
        this.levelId = levelId;
    }

    public int getId() {
        return id;
    }

    public String getTopicName() {
        return topicName;
    }

    public int getQuestionsAttempted() {
        return questionsAttempted;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public String getVideo() {
        return video;
    }

    public int getLevelId() {
        return levelId;
    }
}
