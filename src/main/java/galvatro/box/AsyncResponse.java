package galvatro.box;

/**
 * Receives the result of an HttpClient request on the main thread.
 */
public interface AsyncResponse {
    /**
     * Being on the main thread, an implementation may update views directly.
     */
    void ProcessFinish(String output);
}
