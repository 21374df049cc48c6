/*
 * Runs two card commands directly through Commands.run against the Parse server. The card list
 * getter must put the user's own cards before the cards they received. The delete command must
 * mark the card deleted on the server rather than remove it.
 */
package com.velrero.ecardflow.command;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.velrero.ecardflow.Cards;
import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.Commands;
import com.velrero.ecardflow.dto.Card;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The card commands that nothing in the app starts, against the Parse server. */
public class CardCommandsTest extends AppTestCase {

    /**
     * Builds a server card owned by the user and carrying the name stored on that user's row.
     */
    private static ParseObject card(ParseUser owner) throws Exception {
        return Cards.card(owner, owner.getString("name"), null);
    }

    @Test
    public void listsTheUsersOwnCardsThenTheCardsSentToThem() throws Exception {
        ParseUser sender = signUp("Ana Sender");
        ParseObject sent = card(sender);
        // The receiver signs up last and so becomes the current user, whose own and received cards
        // the getter lists.
        ParseUser me = signUp("Bo Receiver");
        ParseObject mine = card(me);
        Cards.send(sent, sender, me);

        List<Card> cards = Commands.run(new CardsGetterCommand(System.nanoTime()), null);
        assertEquals(2, cards.size());
        assertEquals(mine.getObjectId(), cards.get(0).getObjectId());
        // Type 0 marks the user's own card and type 1 a received one. The received card's owner
        // field carries the sender's id and its name the sender's name.
        assertEquals(0, cards.get(0).getType());
        assertEquals(sent.getObjectId(), cards.get(1).getObjectId());
        assertEquals(1, cards.get(1).getType());
        assertEquals("Ana Sender", cards.get(1).getName());
        assertEquals(sender.getObjectId(), cards.get(1).getOwner());
    }

    @Test
    public void deletingFlagsTheCardDeletedOnTheServer() throws Exception {
        ParseObject card = card(signUp("Cy Deleter"));
        assertTrue(Commands.run(new DeleteCardCommand(System.nanoTime()), card.getObjectId()));
        // fetch rereads the row from the server, showing the command set its status to deleted
        // while the row still exists.
        card.fetch();
        assertEquals("deleted", card.getString("status"));
    }
}
