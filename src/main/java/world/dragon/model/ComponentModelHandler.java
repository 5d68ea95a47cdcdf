package world.dragon.model;

public final class ComponentModelHandler extends ModelHandler<ComponentModel> {

    /**
     * When unset, MODEL_NAME and MODEL_DESC fall back to getId(). getName and getDesc then return
     * the id instead of null.
     */
    @Override
    public Object getDefaultAttribute(ComponentModel model, String key) {
        if (ComponentModel.MODEL_NAME.equals(key) ||
                ComponentModel.MODEL_DESC.equals(key)) {
            return model.getId();
        }
        return super.getDefaultAttribute(model, key);
    }

    /**
     * name 값을 리턴
     *
     * @param model
     * @return {@link ComponentModel#MODEL_NAME} 값
     */
    public static final String getName(ComponentModel model) {
        return model.getStringAttribute(ComponentModel.MODEL_NAME);
    }

    /**
     * {@link ComponentModel#MODEL_NAME} 의 값을 설정
     *
     * @param model
     * @param name  {@link ComponentModel#MODEL_NAME} 값
     */
    public static final void setName(ComponentModel model, String name) {
        model.setAttribute(ComponentModel.MODEL_NAME, name);
    }

    /**
     * {@link ComponentModel#MODEL_DESC} 의 값을 리턴
     *
     * @param model
     * @return {@link ComponentModel#MODEL_DESC} 값
     */
    public static final String getDesc(ComponentModel model) {
        return model.getStringAttribute(ComponentModel.MODEL_DESC);
    }

    /**
     * {@link ComponentModel#MODEL_DESC} 의 값을 설정
     *
     * @param model
     * @param desc  {@link ComponentModel#MODEL_DESC} 값
     */
    public static final void setDesc(ComponentModel model, String desc) {
        model.setAttribute(ComponentModel.MODEL_DESC, desc);
    }
}
