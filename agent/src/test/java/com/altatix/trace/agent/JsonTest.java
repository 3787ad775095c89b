package com.altatix.trace.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;

class JsonTest {

  @Test
  void readsTheCollectorsMessages() {
    Map<String, Object> welcome = Json.object(Json.parse(
        " {\"type\":\"welcome\",\"limits\":{\"flushMs\":2.5e1,\"leaseMs\":5000},"
            + "\"control\":{\"session\":\"s\\\"1\",\"recording\":true,\"all\":false,\"producers\":[\"p\",null]}}"));
    assertEquals("welcome", Json.text(welcome, "type"));
    assertEquals(25, Json.number(Json.object(welcome.get("limits")), "flushMs", 0));
    assertEquals(7, Json.number(Json.object(welcome.get("limits")), "batchEvents", 7));
    Map<String, Object> control = Json.object(welcome.get("control"));
    assertEquals("s\"1", Json.text(control, "session"));
    assertTrue(Json.flag(control, "recording"));
    assertFalse(Json.flag(control, "all"));
    assertTrue(Json.list(control, "producers").contains("p"));
    assertTrue(Json.list(control, "absent").isEmpty());
    assertNull(Json.text(null, "type"));
    assertNull(Json.object(Json.parse("[1]")));
  }

  @Test
  void malformedTextReadsAsNull() {
    for (String bad : new String[] {"", "{", "{\"a\":}", "[1,]", "{} x", "tru", "\"open"}) {
      assertNull(Json.parse(bad), bad);
    }
  }

  @Test
  void writtenTextReadsBackAsItWas() {
    String odd = "quote\" back\\ line\n tab\t bell\u0007 \u00e9 \u2603 \u2028";
    assertEquals(odd, Json.parse(Json.string(odd)));
    assertEquals("null", Json.string(null));
    assertEquals("1.5", Json.millis(new StringBuilder(), 1_500_000).toString());
    assertEquals("2", Json.millis(new StringBuilder(), 2_000_000).toString());
    assertEquals(0.000001, Json.parse(Json.millis(new StringBuilder(), 1).toString()));
  }
}
