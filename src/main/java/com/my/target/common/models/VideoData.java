package com.my.target.common.models;

/**
 * The media of a video banner; it stands only as a type argument.
 */
public class VideoData {
}
