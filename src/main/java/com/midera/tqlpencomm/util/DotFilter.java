/*
 * Holds at most five floats, dropping the oldest once full, and returns their plain mean;
 * Init_Queue empties it.
 */
package com.midera.tqlpencomm.util;

import java.util.LinkedList;

/**
 * Moving average over the last five values added.
 */
public class DotFilter {

    private static final int QUEUE_SIZE = 5;
    private final LinkedList<Float> queue = new LinkedList<>();

    public void Init_Queue() {
        queue.clear();
    }

    public void Add_Queue(float value) {
        if (queue.size() == QUEUE_SIZE) {
            queue.removeFirst();
        }
        queue.addLast(value);
    }

    public float Smoothing_arithmetic_mean_FILTER() {
        float sum = 0f;
        for (float value : queue) {
            sum += value;
        }
        // With nothing added this is 0f/0, which is NaN.
        return sum / queue.size();
    }
}
