package team.sls.log;

/**
 * Класс логгера, который ничего никуда не логгирует
 */
public class NullLogger implements Logger {
    /**
     * HttpClient's no-argument constructor uses this, so its request and response logging goes
     * nowhere.
     */
    @Override
    public void logColored(int color, String string) {
        
    }

    @Override
    public void log(String string) {
        
    }

    @Override
    public void logHighlighted(int color, String string) {
        
    }
}
