// Opens the URL from the JAD property "URL-SUPPORT"; the game keeps running.
final class DelayedTask implements Runnable
{
    private String url;

    DelayedTask()
    {
        // Null when the JAD lacks URL-SUPPORT; run then opens nothing.
        url = GloftASGM.midlet.getAppProperty("URL-SUPPORT");
    }

    public final void run()
    {
        try
        {
            if (url != null)
            {
                GloftASGM.midlet.platformRequest(url);
            }
        }
        catch (Exception exception)
        {
        }
    }

}
