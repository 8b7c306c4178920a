/*
 * Answers APDUs as a card session. transmit sends SELECT by AID to handleSelect and other commands
 * to the selected handler. When no handler is selected, they go to dispatch, which runs the
 * built-in channel through ChannelState and binds or releases handler instances. Registered
 * handlers are prototypes keyed by AID, and bound instances are copies keyed by instance AID. feed
 * and finish restore and save those instances, and transmit turns thrown status words into
 * responses.
 */
package team.sls.securechannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.apdu.AidConstants;
import team.sls.apdu.Apdu;
import team.sls.apdu.ApduResponse;
import team.sls.apdu.CardSession;
import team.sls.card.scp.Scp02Channel;
import team.sls.card.scp.ScpChannel;
import team.sls.apdu.card.proprietary.session.SecureChannel;
import team.sls.gp.command.DefaultKeys;
import team.sls.tlv.Accumulator;
import team.sls.tlv.ByteBuilder;
import team.sls.tlv.Crypto;
import team.sls.tlv.FlagsDecoder;
import team.sls.tlv.TlvList;

/**
 * <p>
 *     Routes APDUs to the selected secure channel handler, or to the built-in
 *     0x80/0x84 secure channel when no handler is selected
 * </p>
 *
 */
public class SecureChannelHandler extends CardSession implements Accumulator {

    /**
     * Built-in channel state. It is replaced on every SELECT and on each CLA 0x80 command, and
     * reused for CLA 0x84.
     */
    public ChannelState state;
    /**
     * True only while handleSelect passes the SELECT to a newly chosen handler.
     */
    public boolean handling;
    private CommandHandler activeHandler;
    private Map<ByteString, CommandHandler> handlers = new HashMap<>();
    /**
     * Bound instances keyed by instance AID. Insertion order is kept, so finish writes them in
     * binding order.
     */
    private Map<ByteString, CommandHandler> activeHandlers = new LinkedHashMap<>();

    public SecureChannelHandler() {
        register(new SecureChannel(this));

        register(new team.sls.apdu.secure.channel.SecureChannel(this));
        register(new ScpChannel(this));
        register(new Scp02Channel(this));
    }

    private void register(CommandHandler handler) {
        handlers.put(handler.getAid(), handler);
    }

    private void bindKeys(Apdu command) {
        ByteString[] fields = Crypto.split(command.data);
        ByteString packageAid = fields[0];
        ByteString instanceAid = fields[2];
        // Fields 0, 2 and 4 of the split data are the package AID, the instance AID and a TLV list
        // whose tag 0xC9 holds the keys. Binding an instance AID twice is refused with 0x6A80.
        ApduCommand.check(activeHandlers.get(instanceAid) == null, 0x6a80);
        ByteString keys = new TlvList(fields[4]).find(0xc9).value;
        // Copying keeps each instance's keys apart from the prototype and from other instances.
        CommandHandler handler = handlers.get(packageAid).copy();
        handler.setKeys(instanceAid, keys);
        activeHandlers.put(instanceAid, handler);
    }

    private void releaseHandler(Apdu command) {
        ByteString aid = new TlvList(command.data).find(0x4f).value;
        CommandHandler handler = handlers.get(aid);
        // An AID that names a registered prototype removes every instance of that handler class.
        // Any other AID removes just that instance.
        if (handler == null) {
            activeHandlers.remove(aid);
        } else {
            Iterator<ByteString> keys = activeHandlers.keySet().iterator();
            while (keys.hasNext()) {
                ByteString key = keys.next();
                if (activeHandlers.get(key).getClass().equals(handler.getClass())){
                    // Removal goes through the iterator, since removing through the map inside
                    // this loop would throw ConcurrentModificationException.
                    keys.remove();
                }
            }
        }
    }

    private ApduResponse dispatch(Apdu command) {
        ApduCommand.check(command.cla == 0x80 || command.cla == 0x84, 0x6E00);
        // CLA 0x80 starts a fresh state with flags 0, so the unwrap below leaves the command as
        // is. 0x84 reuses the state set up by earlier commands.
        if (command.cla == 0x80) {
            state = new ChannelState();
        }

        ApduResponse response = new ApduResponse(0x9000);
        command = state.unwrapCommand(command);

        switch (command.ins) {
            case 0x50:
                response.data = state.initializeUpdate(
                        DefaultKeys.defaultKey,
                        DefaultKeys.defaultKey,
                        DefaultKeys.defaultKey,
                        command
                );
                break;
            case 0x82:
                state.configure(command);
                break;
            case 0xE4:
                releaseHandler(command);
                break;
            case 0xE6:
                if (command.p1 == 12) {
                    bindKeys(command);
                }
                break;
            case 0xE8:
                break;
            default:
                ApduCommand.fail(0x6d00);
                break;
        }

        return response;
    }

    private ApduResponse handleSelect(Apdu command) {
        handling = false;
        state = new ChannelState();

        ByteString aid = command.data;
        // An empty AID, or one starting with the secondary AID, deselects any handler and answers
        // 0x9000.
        if (aid.isEmpty() || aid.equalTo(AidConstants.AID_SECONDARY) || aid.toHex().startsWith(AidConstants.AID_SECONDARY.toHex())) {
            deactivate();
            return new ApduResponse(0x9000);
        } else {
            CommandHandler handler = activeHandlers.get(aid);
            // An unknown AID goes to the current handler if one is selected, without changing the
            // selection. Otherwise the command fails with 0x6A82.
            if (handler == null) {
                if (activeHandler != null) {
                    return activeHandler.handle(command);
                }
                ApduCommand.fail(0x6a82);
            }
            deactivate();
            activeHandler = handler;
            handling = true;

            try {
                return activeHandler.handle(command);
            } catch (Throwable error) {
                ApduCommand.rethrow(error);
            } finally {
                handling = false;
            }

            return new ApduResponse(0x9000);
        }
    }

    @Override
    public ApduResponse transmit(Apdu command) {
        try {
            if (command.cla == 0x00 && command.ins == 0xA4 && command.p1 == 0x04) {
                return handleSelect(command);
            }
            if (activeHandler == null) {
                return dispatch(command);
            } else {
                return activeHandler.handle(command);
            }
        } catch (ApduCommand error) {
            // Masking with ~0xFFF keeps every bit above the low 12, so only 0x6000 to 0x6FFF pass
            // through. For example, 0x6982 is returned as is, while 0x9000 becomes 0x6F00.
            if ((error.sw & ~0xFFF) == 0x6000) {
                return new ApduResponse(error.sw);
            } else {
                return new ApduResponse(0x6f00);
            }
        } catch (Throwable tr) {
            return new ApduResponse(0x6f00);
        }
    }

    @Override
    public Accumulator feed(ByteString data, int offset) {
        // Existing instances are dropped first, so a restore replaces them rather than merging.
        activeHandler = null;
        activeHandlers.clear();
        FlagsDecoder decoder = new FlagsDecoder(data, offset);

        // Reads the layout that finish writes: a count, then for each entry the prototype AID, the
        // instance AID and the handler's own state.
        int size = decoder.readInt();
        for (int i = 0; i < size; i ++) {
            ByteString aid = decoder.readBytes();
            CommandHandler handler = handlers.get(aid).copy();
            ByteString activeAid = decoder.readBytes();

            handler.feedAll(decoder.readBytes());
            activeHandlers.put(activeAid, handler);
        }

        return this;
    }

    public ArrayList<ByteString> getActiveAids(){
        // Returns a new list, so callers can change it without touching activeHandlers.
        return new ArrayList<>(activeHandlers.keySet());
    }


    @Override
    public ByteString finish() {
        ByteBuilder result = new ByteBuilder();
        Set<ByteString> keys = activeHandlers.keySet();
        result.writeInt(keys.size());
        for (ByteString key : keys) {
            CommandHandler handler = activeHandlers.get(key);
            result.writeBytes(handler.getAid());
            result.writeBytes(key);
            result.writeAccumulator(handler);
        }

        return result.build();
    }

    @Override
    public void close() {

    }


    public void deactivate() {
        // The handler stays in activeHandlers. Only the selection is cleared, so later commands go
        // to dispatch.
        if (activeHandler != null) {
            activeHandler.reset();
            activeHandler = null;
        }
    }
}
