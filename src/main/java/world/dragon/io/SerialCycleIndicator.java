/*
 * Keeps a per-thread list, stored as a ThreadAttribute under CYCLE_INDICATOR, of the objects being
 * walked during serialization, and stands in for a repeated object with a small serializable
 * marker holding its index in that list. registIndicator pushes an object, creating the list on
 * first use; removeIndicator pops it and requires it to be the last entry; removeStruct pops and
 * drops the list. filterUnknownObject swaps a listed object for a marker and revertUnknownObject
 * maps a marker back, so both sides need the same list contents in the same order.
 */
package world.dragon.io;

import java.io.Serializable;
import java.util.ArrayList;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ThreadAttribute;
import world.dragon.util.ActionController;

/**
 * シリアライズの時は、オブジェクトの参照を含む場合、循環参照時にスタック数が増えてしまいます。<br>
 * このクラスは循環参照をインデクスで置き換えるためのものです。<br>
 * 
 */
public final class SerialCycleIndicator implements Serializable {

    /**
     * このスレッドに記録された循環参照検出システムが利用するものをインデックスに入れるクラスをキーとします。<br>
     * 循環参照が存在しない場合は情報は、cycleIndicatorにはありません。<br>
     */
    public static final String CYCLE_INDICATOR = SerialCycleIndicator.class.getName();

    /*
     *  スレッドアトリビュートの登録
     */
    static {
        // 循環参照インディケイターリスト
        ThreadAttribute.regist(CYCLE_INDICATOR, "thread.attribute.index.cycle.indicator");
    }

    /**
     * 指定オブジェクトを、{@link #CYCLE_INDICATOR CYCLE_INDICATOR}に登録します。<br>
     * リストが存在しない場合は、新しくリストを作成しその旨を {@code TRUE} を戻して通知します。<br>
     * 
     * @param obj 登録するオブジェクト
     * @return {@code リストを新しく作成した:TRUE , 既にリストがある:FALSE}
     */
    public static final boolean registIndicator(final Object obj) {
        ArrayList<Object> list = ThreadAttribute.getTypedAttribute(CYCLE_INDICATOR, ArrayList.class);
        // True tells the caller that this call created the list.
        final boolean makeNewIndicatorStore = (list == null);
        if (list == null) {
            list = new ArrayList<Object>();
            // リストが存在しない場合は、新しくリストを作成しその旨を登録時に通知します
            ThreadAttribute.setAttribute(CYCLE_INDICATOR, list);
        }
        // Duplicates are allowed; lookupIndicator's indexOf finds the first one.
        list.add(obj);
        return makeNewIndicatorStore;
    }

    /**
     * 指定オブジェクトを、{@link #CYCLE_INDICATOR CYCLE_INDICATOR}から削除します。<br>
     * ただし、記録されたものが、コレクションの最後にあるものであることを確認します。<br>
     * これは、コールスタック上の走査しているオブジェクトを削除できるのは自分より上にいる場合だけであることを保証します。<br>
     * 条件を満たさない場合は、リストを破棄し処理を中断してメッセージを通知します。
     * 
     * @param obj 削除するオブジェクト
     */
    public static final void removeIndicator(final Object obj) {
        final ArrayList<Object> list = ThreadAttribute.getTypedAttribute(CYCLE_INDICATOR, ArrayList.class);
        if (list == null) {
            // このスレッドの循環参照インディケイターリストのアトリビュートが存在しないのに削除コールが来ました。
            ExceptionGW.filterMessage("cannot remove indicate ( attribute is null ) :" + Thread.currentThread().getName());
            return;
        }
        // 同一参照のインデクスを探す
        final int removeIndex = ActionController.doAction(new ActionController.ActionAdapter() {
            public final Object action() {
                final int length = list.size();
                Object tmp;
                for (int i = 0; i < length; i++) {
                    tmp = list.get(i);
                    if (obj == tmp) {
                        return i;
                    }
                }
                return -1;
            }
        }, Integer.class).intValue();
        // A missing object drops the whole list for this thread before reporting.
        if (removeIndex < 0) {
            ThreadAttribute.removeAttribute(CYCLE_INDICATOR);
            // 削除対象が循環参照インディケイターリストにありません。
            ExceptionGW.filterMessage("cannot remove indicate ( missing object )  :" + Thread.currentThread().getName());
            return;
        }
        /*
         * リストの最後のみを削除可能とします。
         */
        if (removeIndex != list.size() - 1) {
            ThreadAttribute.removeAttribute(CYCLE_INDICATOR);
            // 循環参照インディケイターリストの最後でないものを消そうとしました。
            ExceptionGW.filterMessage("cannot remove indicate ( index different )  :" + Thread.currentThread().getName());
            return;
        }
        list.remove(removeIndex);
    }

    /**
     * 指定オブジェクトを、循環参照インディケイターから削除し、
     * その後リストをスレッドアトリビュートから削除します。
     * 
     * @param obj 削除するオブジェクト
     */
    public static final void removeStruct(final Object obj) {

        // The list is dropped afterwards even when the pop was refused.
        removeIndicator(obj);

        // 処理のすべてを完了したのでリストを消去します
        ThreadAttribute.removeAttribute(CYCLE_INDICATOR);
    }

    /**
     * 指定オブジェクトが循環参照インディケイターリストにある場合は、
     * 循環参照インディケイターに置き換えます。
     * 
     * @param obj 評価するオブジェクト
     * @return 評価されたオブジェクト
     */
    public static final Object filterUnknownObject(final Object obj) {
        final SerialCycleIndicator indicator = lookupIndicator(obj);
        // Objects not on the list pass through unchanged.
        return (indicator == null) ? obj : indicator;
    }

    /**
     * 指定オブジェクトが循環参照インディケイターの場合は、
     * 循環参照インディケイターリストから実データを取り出して返します。<br>
     * それ以外の場合はそのまま返します。<br>
     * 
     * @param obj 再構成するオブジェクト
     * @return 再構成されたオブジェクト
     */
    public static final Object revertUnknownObject(final Object obj) {
        // Anything that is not a marker passes through unchanged.
        return (obj instanceof SerialCycleIndicator) ? lookupIndicateObject((SerialCycleIndicator)obj) : obj;
    }

    /**
     * 循環参照インディケイターリストからインデックスを取得して、循環参照インディケイターを作成して返します。<br>
     * 
     * @param objForIndicator 参照先
     * @return 作成された循環参照インディケイター、不明ならばNULL
     */
    public static final SerialCycleIndicator lookupIndicator(final Object objForIndicator) {
        final ArrayList<Object> list = ThreadAttribute.getTypedAttribute(CYCLE_INDICATOR, ArrayList.class);
        if (list == null) {
            // リストが存在しません
            return null;
        }
        // indexOf compares with equals, so an equal but distinct object also yields a marker.
        final int index = list.indexOf(objForIndicator);
        if (index < 0) {
            return null;
        }
        // Index 0 is the object registered first, the outermost in the walk.
        return new SerialCycleIndicator(index);
    }

    /**
     * 循環参照インディケイターから走査スタックをしらべて本当のオブジェクトを返します。<br>
     * 循環参照インディケイターリストが取得できない場合や、取得に失敗した場合、NULLを返します。<br>
     * 
     * @param indicator 循環参照のインディケイター
     * @return {@linkplain Object オブジェクト}
     */
    private static final Object lookupIndicateObject(final SerialCycleIndicator indicator) {
        final ArrayList<Object> list = ThreadAttribute.getTypedAttribute(CYCLE_INDICATOR, ArrayList.class);
        if (list == null) {
            // リストが存在しないのに探そうとしました。
            ExceptionGW.filterMessage("cannot find indicate object ( attribute is null ) ");
            return null;
        }
        try {
            // An index outside the list is caught, reported, and gives null.
            return list.get(indicator.getDistance());
        } catch (final Throwable thw) {
            ExceptionGW.filterThrowable("cannot find indicate object ( list get error ) ", thw);
            return null;
        }
    }

    /*
     *  バージョンID
     */
    private static final long serialVersionUID = 3851293865165110710L;

    /**
     * 循環参照しているオブジェクトのインデクスです。<br>
     */
    final int distance;

    /**
     * 指定距離で構成します。<br>
     * 
     * @param distance 書式化された距離、 0に近いほど自分より昔に存在する
     */
    public SerialCycleIndicator(final String distance) {
        // Integer.parseInt throws NumberFormatException for a non-numeric string.
        this(Integer.parseInt(distance));
    }

    /**
     * 指定距離で構成します。<br>
     * 
     * @param distance 距離、 0に近いほど自分より昔に存在する
     */
    public SerialCycleIndicator(final int distance) {
        this.distance = distance;
    }

    /**
     * 距離を取得します
     * 
     * @return 距離
     */
    public final int getDistance() {
        return this.distance;
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // E.g. index 3 prints as "indicate:3 distance".
        return "indicate:" + String.valueOf(this.distance) + " distance";
    }
}
