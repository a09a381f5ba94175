package com.velsatro.model;

/**
 * The answer of /tplus/annot (page annotations of supported apps); nothing reads its fields yet.
 */
public class AnnotationResult {
}
