// Opens the URL from the JAD property "URL-OPERATOR" and then exits the MIDlet.
final class OperatorUrlOpener implements Runnable
{
    private String url;

    OperatorUrlOpener()
    {
        // Null when the JAD lacks URL-OPERATOR; run then opens nothing and does not exit.
        url = GloftASGM.midlet.getAppProperty("URL-OPERATOR");
    }

    public final void run()
    {
        AppFlags.operatorUrlRequested = true;
		while (AppFlags.operatorUrlRequested)
        {
        	// Cleared at once, so the loop repeats only if operatorUrlRequested is true again after the sleep.
        	AppFlags.operatorUrlRequested = false;
            try
            {
                if (url != null)
	            {
                	GloftASGM.midlet.platformRequest(url);
	                GloftASGM.midlet.notifyDestroyed();
	            }
            }
            catch (Exception exception)
            {
            }
            try
            {
                Thread.sleep(1000L);
            }
            catch (Exception interrupted)
            {
           }
        }

    }

}
