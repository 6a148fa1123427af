/*
 * Checks that ZMqtt keeps the communicator it already has when initializeForLibrary gets null,
 * forwards logs and exceptions to that communicator, and stops forwarding once initialize(null) is
 * called.
 */
package com.zomato.mqtt.init

import com.zomato.mqtt.RecordingCommunicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ZMqttTest {
    @Test
    fun initializeForLibraryKeepsThePresentCommunicatorForNull() {
        val communicator = RecordingCommunicator()
        assertTrue(ZMqtt.initializeForLibrary(communicator))
        // A null communicator returns false and leaves the earlier one in place.
        assertFalse(ZMqtt.initializeForLibrary(null))
        assertSame(communicator, ZMqtt.communicator)

        val failure = IllegalStateException("boom")
        ZMqtt.zLog("tag", "text")
        ZMqtt.recordException(failure)
        assertEquals(listOf("tag text"), communicator.logs)
        assertEquals(listOf(failure), communicator.exceptions)

        ZMqtt.initialize(null)
        // After initialize(null), zLog returns null and the message never reaches the old
        // communicator.
        assertNull(ZMqtt.zLog("tag", "dropped"))
        assertEquals(1, communicator.logs.size)
    }
}
