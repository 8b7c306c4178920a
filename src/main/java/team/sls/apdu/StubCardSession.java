package team.sls.apdu;

import team.sls.ApduCommand;

/**
 * Карта сессии, созданной без карты: любая команда отклоняется.
 */
public class StubCardSession extends CardSession {

    @Override
    public ApduResponse transmit(Apdu command) {
        ApduCommand.fail("No card connected");
        return null;
    }
}
