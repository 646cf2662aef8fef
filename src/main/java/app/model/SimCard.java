/*
 * Models one SIM card with its id, device mac, pin and alias, three lists that sort its numbers
 * into valid, invalid and unused, and the number currently selected. The lists may arrive null.
 * Methods that change or hand out the lists call init first to create empty ones, while the size
 * and position getters treat null as empty without creating anything. Moving SimRecord entries
 * between lists relies on contains, indexOf and remove, and so on SimRecord's equals.
 */
package app.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.util.TextHelper;

/**
 * sim card
 */
public class SimCard{
    public String iccid;
    public String mac;
    public String pin;
    public String simAlias;

    /**
     * 有效的
     */
    public List<SimRecord> validNumbers;
    /**
     * 无效的
     */
    public List<SimRecord> invalidNumbers;
    /**
     * 未使用
     */
    public List<SimRecord> unUsedNumbers;

    /**
     * 当前选择
     */
    public SimRecord currentNumber;

    public String currentNumberReadData;

    public String cardInfo;


    public String simName;

    /**
     * 设备版本
     */
    public String simVersion;

    public String helpLink;


    /**
     * 租约标识
     */
    public byte leaseFlag = 0;


    public boolean showSimId = false;

    public SimCard() {
    }

    public void changeShowSimId(){
        // Flips the flag on each call; isShowSimId reads it, and it starts false.
        showSimId = !showSimId;
    }

    public void changeToCurrentNumber(SimRecord numberHolder){
        // Moves the chosen record from unused into valid, files the old current number into one of
        // the lists, then makes the chosen record current. A null argument still runs init and
        // leaves current unchanged.
        init();
        if(numberHolder == null){
            return;
        }
        //未使用 变成选择
        int index = unUsedNumbers.indexOf(numberHolder);
        // Only the first matching entry is removed from unused, and the record is added to valid
        // only if it is not already there.
        if(index >= 0){
            unUsedNumbers.remove(index);
            if(!validNumbers.contains(numberHolder)){
                validNumbers.add(numberHolder);
            }
        }

        //当前的加入到集合中
        if(currentNumber != null){
            // An invalid old number not yet in invalidNumbers goes there; otherwise the old number
            // is added to validNumbers if it is missing.
            if(currentNumber.isInvalid() && !invalidNumbers.contains(currentNumber)){
                invalidNumbers.add(currentNumber);
            }else if(!validNumbers.contains(currentNumber)){
                validNumbers.add(currentNumber);
            }
        }

        //变成选中
        currentNumber = numberHolder;
    }

    public String getAlias() {
        return TextHelper.orEmpty(simAlias);
    }

    public String getCardInfo() {
        return TextHelper.orEmpty(cardInfo);
    }

    public SimRecord getCurrentNumber() {
        return currentNumber;
    }

    public String getDeviceHelpUrl() {
        return TextHelper.orEmpty(helpLink);
    }

    public List<SimRecord> getInvalidNumbers() {
        init();
        return invalidNumbers;
    }

    public int getInvalidSize() {
        return invalidNumbers == null ? 0 : invalidNumbers.size();
    }

    public String getMacAddress() {
        // Null becomes an empty string; otherwise the mac is upper-cased with the default locale,
        // so "ab:cd" reads "AB:CD".
        return mac == null ? "" : mac.toUpperCase();
    }

    public String getName() {
        return TextHelper.orEmpty(simName);
    }

    public List<SimRecord> getNotUsedNumbers() {
        init();
        return unUsedNumbers;
    }

    public int getNotUserSize() {
        return unUsedNumbers == null ? 0 : unUsedNumbers.size();
    }

    public String getPin() {
        return TextHelper.orEmpty(pin);
    }

    public String getSimId() {
        return TextHelper.orEmpty(iccid);
    }

    public SimRecord getUnUsedNumberAtPos(int pos) {
        // Returns null for a null list or any index outside 0..size-1 instead of throwing; for a
        // list of 3, pos 3 gives null.
        if(unUsedNumbers == null || pos < 0){
            return null;
        }else if(pos > unUsedNumbers.size() - 1){
            return null;
        }
        return unUsedNumbers.get(pos);
    }

    private void init() {
        // Creates each missing list with capacity 1 and leaves existing lists and their contents
        // alone.
        if(unUsedNumbers == null){
            unUsedNumbers = new ArrayList<>(1);
        }
        if(validNumbers == null){
            validNumbers = new ArrayList<>(1);
        }
        if(invalidNumbers == null){
            invalidNumbers = new ArrayList<>(1);
        }
    }

    public SimRecord getValidAtPos(int pos) {
        if(validNumbers == null || pos < 0){
            return null;
        }else if(pos > validNumbers.size() - 1){
            return null;
        }
        return validNumbers.get(pos);
    }

    public List<SimRecord> getValidNumbers() {
        init();
        return validNumbers;
    }

    public int getValidSize() {
        return validNumbers == null ? 0 : validNumbers.size();
    }

    public boolean hasUnUsedNumbers() {
        return unUsedNumbers != null && unUsedNumbers.size() > 0;
    }

    /**
     * 把选择号码加入当前的list
     */
    public void initCurrentNumberToDataList() {
        init();
        if(currentNumber == null){
            return;
        }
        // The current number goes to invalid or valid according to its own flag, and only if it is
        // not already there, so repeat calls add nothing new.
        if(currentNumber.isInvalid()){
            if(!invalidNumbers.contains(currentNumber)){
                invalidNumbers.add(currentNumber);
            }
        }else{
            if(!validNumbers.contains(currentNumber)){
                validNumbers.add(currentNumber);
            }
        }
    }

    public void invalidTarget(SimRecord holder) {
        init();
        if(holder == null){
            return;
        }
        // Marks the record invalid before moving it.
        holder.setInvalid();

        // Removes the record from the first list that holds it, checking unused, then valid, then
        // invalid.
        if(!unUsedNumbers.remove(holder) && !validNumbers.remove(holder)){
            invalidNumbers.remove(holder);
        }

        // Always appended, so the record ends at the tail of invalidNumbers even if it was there
        // before.
        invalidNumbers.add(holder);
    }

    /**
     * 判断 是否当前选择
     */
    public boolean isCurrent(SimRecord numberHolder) {
        // Compares with currentNumber.equals, so an equal but distinct record also counts; false
        // when nothing is selected.
        return currentNumber != null && currentNumber.equals(numberHolder);
    }

    public boolean isEmpty() {
        // Empty when either iccid or mac is null or empty, even if the number lists hold entries.
        return TextUtils.isEmpty(iccid) || TextUtils.isEmpty(mac);
    }

    public boolean isHireModel(){
        return leaseFlag != 0 ;
    }

    public boolean isKing() {
        // Always false; no field affects it.
        return false;
    }

    public boolean isShowSimId() {
        return showSimId;
    }

    public void setAlias(String alias) {
        this.simAlias = alias;
    }
}
