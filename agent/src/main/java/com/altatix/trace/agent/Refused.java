package com.altatix.trace.agent;

/** One class left uninstrumented; the reason lands in the report, the program keeps running. */
final class Refused extends RuntimeException {

  Refused(String reason) {
    super(reason, null, false, false);
  }
}
