package impl.dorrilor.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import dorrilor.reflect.Arguments;

/** The first class that the library generates and HotSpot loads, on the stand-in platform. */
class GeneratedHolderTest {

    @Test
    void holderForIntAndStringKeepsBothArguments() throws Exception {
        Arguments a = ArgumentsField.P.provide(new Class<?>[] {int.class, String.class});
        a.setArgument(0, 7);
        a.setArgument(1, "seven");
        assertEquals(7, a.getArgument(0));
        assertEquals("seven", a.getArgument(1));
    }
}
