package airfly.sender.media.core;

/**
 * The sender side of the cast protocol.
 */
public abstract class SenderProtocol {
    public interface SenderProtocolListener {
        void onReceiverNames(String[] receivers);
    }
}
