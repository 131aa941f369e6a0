package com.api.BetStrat.exception;

/** Unchecked: execCronn calls run, which declares it, without catching it. */
public class NoNextMatchException extends RuntimeException {
}
