/*
 * Records one change to a credit balance, with the amounts before and after, the linked order, a
 * change type code, a time string, free notes, and the source user and news ids. Plain getters and
 * setters carry each field.
 */
package com.ss.app.smartshipapp.objects;

public class CreditHistory {
    private  String Notes;

    private  float OldCredit;

    /**
     * Kept as a raw string and not parsed into a date.
     */
    private  String ChangedTime;

    private  int OrderId;

    private  float NewCredit;

    private  int ChangeType;
    
    private  long FromUserId;
    
    private  long FromNewsId;

    public String getNotes ()
    {
        return Notes;
    }

    public void setNotes (String Notes)
    {
        this.Notes = Notes;
    }
    

    public float getOldCredit ()
    {
        return OldCredit;
    }

    public void setOldCredit (float OldCredit)
    {
        this.OldCredit = OldCredit;
    }

    public String getChangedTime ()
    {
        return ChangedTime;
    }

    public void setChangedTime (String ChangedTime)
    {
        this.ChangedTime = ChangedTime;
    }

    public int getOrderId ()
    {
        return OrderId;
    }

    public void setOrderId (int OrderId)
    {
        this.OrderId = OrderId;
    }

    public float getNewCredit ()
    {
        return NewCredit;
    }

    public void setNewCredit (float NewCredit)
    {
        this.NewCredit = NewCredit;
    }

    public int getChangeType ()
    {
        return ChangeType;
    }

    public void setChangeType (int ChangeType)
    {
        this.ChangeType = ChangeType;
    }

    @Override
    public String toString()
    {
        // Leaves out FromUserId and FromNewsId, so log output shows only the first six fields.
        return "ClassPojo [Notes = "+Notes+", OldCredit = "+OldCredit+", ChangedTime = "+ChangedTime+", OrderId = "+OrderId+", NewCredit = "+NewCredit+", ChangeType = "+ChangeType+"]";
    }

	/**
	 * Zero until set, as is FromNewsId, since both are primitive longs.
	 */
	public long getFromUserId() {
		return FromUserId;
	}

	public void setFromUserId(long fromUserId) {
		FromUserId = fromUserId;
	}

	public long getFromNewsId() {
		return FromNewsId;
	}

	public void setFromNewsId(long fromNewsId) {
		FromNewsId = fromNewsId;
	}
}
