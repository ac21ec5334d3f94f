package com.dortarex.mixin.friend.bean;

/**
 * A row of the FeedErrorBack table; FeedErrorBackDb reads the columns into maps.
 */
public class FeedErrorBackBean {
}
