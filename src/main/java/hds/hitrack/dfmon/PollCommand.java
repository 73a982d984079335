package hds.hitrack.dfmon;

/**
 * A request to a poller; DFpoll keeps a reference but nothing issues one yet.
 */
final class PollCommand {
}
