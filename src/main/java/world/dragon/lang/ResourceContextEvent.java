/*
 * Broadcast event announcing that ResourceContext created a LocaleEntry for a locale it had not
 * seen before. fireLocaleCreate builds the event only when the broker reports that this event
 * class is accepted. It stores the locale name and the entry as attributes under the two KEY_
 * constants.
 */
package world.dragon.lang;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.util.ClassConstantsMap;

public final class ResourceContextEvent extends BroadcastEvent
{

    private static final long serialVersionUID = 2596740084275134338L;

    /* constants */
    public final static int TYPE_LOCALE_CREATE = 0x01;

    /**
     * Maps each TYPE_ constant value to its field name for getEventName.
     */
    public final static ClassConstantsMap CONSTANT_MAP =
            new ClassConstantsMap(ResourceContextEvent.class, "TYPE_");

    /* event key */
    public final static String KEY_LOCALE_CREATE_NAME = "KEY_LOCALE_CREATE_NAME"; // String
    public final static String KEY_LOCALE_CREATE_CONTAINER = "KEY_LOCALE_CREATE_CONTAINER"; // ResourceContext.LocaleEntry

    public static final String getEventName(int caseValue)
    {
        return CONSTANT_MAP.getConstantName(caseValue);
    }

    public String getEventName()
    {
        return getEventName(getType());
    }

    /**
     * Called while ResourceContext holds its registry lock and before the provider has published,
     * so listeners receive an empty entry.
     */
    public final static void fireLocaleCreate(String name, ResourceContext.LocaleEntry entry)
    {
        /* check listener */
        if(BroadcastEventBroker.getInstance().isAcceptable(ResourceContextEvent.class))
        {
            /* fire proxy */
            ResourceContextEvent event = new ResourceContextEvent(TYPE_LOCALE_CREATE);
            event.setAttribute(ResourceContextEvent.KEY_LOCALE_CREATE_NAME, name);
            event.setAttribute(ResourceContextEvent.KEY_LOCALE_CREATE_CONTAINER, entry);
            BroadcastEventBroker.getInstance().broadcast(event);
        }
        /* discard */
    }

    public ResourceContextEvent()
    {
        super();
    }

    private ResourceContextEvent(int type)
    {
        super(type);
    }

    protected Class<? extends BroadcastEvent> getEventClassType()
    {
        return ResourceContextEvent.class;
    }
}
