package com.velrero.ecardflow.command;

import android.os.Bundle;

import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.Commands;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MigrationCommandTest extends AppTestCase {

    @Test
    public void runsForTheUserAndEndsWithTrue() throws Exception {
        Bundle args = new Bundle();
        args.putString("USER", signUp("Di Migrant").getObjectId());
        assertEquals(Boolean.TRUE, Commands.run(new MigrationCommand(), args));
    }
}
