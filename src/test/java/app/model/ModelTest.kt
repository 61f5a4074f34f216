/*
 * Tests model and UI types. It covers an item group's serialisable document and its JSON round
 * trip, and the social types' ids, text and hash code. It also covers the focus animation chosen
 * for each state change and an image repository that loads nothing.
 */
package app.model

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.TweenSpec
import androidx.compose.runtime.Composer
import image.InspectionImageRepository
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import relationship.SocialRelationship
import social.ReportPlayerData
import social.SocialPlayer
import social.SuggestedFriendItem
import ui.focus.FocusAnimationSpec
import ui.focus.FocusState
import java.lang.reflect.Proxy

class ModelTest {
    @Test
    fun itemGroupBuildsItsDocumentAndItRoundTrips() {
        // Mixed item types: a string and an int each become a JSON primitive.
        val document = ItemGroup("group", listOf("a", 2)).document
        assertEquals("group", document.section.name)
        assertEquals(listOf(JsonPrimitive("a"), JsonPrimitive(2)), document.section.items.map { it.value })
        // Encoding and then decoding must give an equal document.
        assertEquals(document, Json.decodeFromString<Document>(Json.encodeToString(document)))
    }

    @Test
    fun socialTypes() {
        val player = SocialPlayer(id = "p1", socialRelationship = SocialRelationship.NONE)
        assertEquals("p1", SuggestedFriendItem(player).id)
        val report = ReportPlayerData("p1", "spam", optionIGH = true, optionIB = false)
        // The printed field order differs from the constructor's: reason comes last.
        assertEquals("ReportPlayerData(id=p1, optionIGH=true, optionIB=false, reason=spam)", report.toString())
        // The hash folds id, optionIGH, optionIB and reason in that order, multiplying the running
        // value by 31 before each addition.
        assertEquals(((("p1".hashCode() * 31 + true.hashCode()) * 31 + false.hashCode()) * 31 + "spam".hashCode()), report.hashCode())
    }

    /**
     * Builds the focus spec for one transition from a fixed segment and a proxy composer.
     */
    private fun spec(from: FocusState, to: FocusState): Any {
        val segment = object : Transition.Segment<FocusState> {
            override val initialState = from
            override val targetState = to
        }
        // A proxy composer that answers every method call with null.
        val composer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Composer::class.java)) { _, _, _ -> null } as Composer
        return FocusAnimationSpec(segment, composer, 0)
    }

    @Test
    fun focusSpecIsATweenForTheTwoTransitionsAndASpringOtherwise() {
        // Focused to empty runs a 67 ms tween; empty to focused waits 67 ms before it starts.
        assertEquals(67, (spec(FocusState.Focused, FocusState.UnfocusedEmpty) as TweenSpec<*>).durationMillis)
        assertEquals(67, (spec(FocusState.UnfocusedEmpty, FocusState.Focused) as TweenSpec<*>).delay)
        // Any other change, here focused to not-empty, gets a spring.
        assertTrue(spec(FocusState.Focused, FocusState.UnfocusedNotEmpty) is SpringSpec<*>)
        // The two directions must give unequal specs.
        assertNotEquals(spec(FocusState.Focused, FocusState.UnfocusedEmpty), spec(FocusState.UnfocusedEmpty, FocusState.Focused))
    }

    @Test
    fun inspectionRepositoryLoadsNoImages() = runBlocking {
        val repository = InspectionImageRepository()
        // Each of the repository's three lookups must answer null.
        assertNull(repository.a("u"))
        assertNull(repository.b("u"))
        assertNull(repository.c("u"))
    }
}
