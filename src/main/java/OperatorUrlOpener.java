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
        AppFlags.d_3 = true;
		while (AppFlags.d_3)
        {
        	// Cleared at once, so the loop repeats only if d_3 is true again after the sleep.
        	AppFlags.d_3 = false;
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
            catch (Exception exception1)
            {
           }
        }

    }

}
