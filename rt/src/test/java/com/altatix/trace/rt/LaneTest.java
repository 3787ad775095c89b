/*
 * Drives one thread through 10,000 events into lane 0, then checks that polling returns exactly a
 * full lane while the published mark still counts all 10,000.
 */
package com.altatix.trace.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LaneTest {

  @Test
  void eventsDroppedByAFullLaneStillCountInWhatItPublishes() throws Exception {
    Probe.nextEpoch();
    Probe.enable();
    Thread burst = new Thread(() -> {
      for (int i = 0; i < 10_000; i++) Probe.v(1, i);
    }, "burst");
    burst.start();
    burst.join();
    Probe.disable();

    Lane lane = Probe.lane(0);
    assertEquals("burst", lane.name());
    // Room for twice the events sent, so only the lane's contents limit the poll.
    long[] out = new long[Lane.WIDTH * 20_000];
    int kept = lane.poll(out, 20_000);
    assertEquals(lane.capacity(), kept);
    // Slot 5 carries the loop index, so kept - 1 there means the earliest events were kept.
    assertEquals(kept - 1, out[(kept - 1) * Lane.WIDTH + 5]);
    // The recorder reports everything between the last kept event and this mark as lost.
    assertEquals(10_000, Lane.seqOf(lane.published()));
    assertEquals(Probe.epochTag(), Lane.epochOf(lane.published()));
  }
}
