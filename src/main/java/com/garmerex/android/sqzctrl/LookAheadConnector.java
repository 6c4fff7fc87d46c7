/*
 * Wraps a ListAdapter, passing the adapter calls through to it, and on each getView works out
 * which pages around the drawn position have not been requested yet. Page numbers go onto a queue
 * as doubles, with 0.1 added to backward requests, and a shared cached thread pool drains the
 * queue into LookAheadListener.onAcquirePage. _fwdPage and _revPage bound the pages already
 * requested. jumpToIndex, reload and reset move these bounds, and a wrapping DataSetObserver calls
 * reload on every data change.
 */
package com.garmerex.android.sqzctrl;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LookAheadConnector extends BaseAdapter {

    private int _prevPosition = 0;
    /**
     * _revPage is the next page to request going backward and _fwdPage the next going forward; the
     * pages between them count as requested.
     */
    private long _revPage = -1;
    private long _fwdPage = 0;
    private long _currPage = 0;
    int _pageSize = 20;
    private int _lookAhead = 1; 
    private int _jumpIndex = 0;
    private boolean _isJumping = false;
    private boolean _isReloading = false;
    /**
     * Holds page numbers as Double values, where a positive fractional part turns into
     * reverse=true.
     */
    ConcurrentLinkedQueue _queue = new ConcurrentLinkedQueue();
    /**
     * Static, so all connectors share one pool, and several acquirePage runs may poll the queue at
     * the same time.
     */
    private static final ExecutorService _cachedThreadPool = Executors.newCachedThreadPool();
    private LookAheadDataSetObserver _dataObserver = null;    
    
    LookAheadListener _listener;
    private ListAdapter _adapter;

    private Runnable acquirePage = new Runnable() {
        public void run() {
            Double curr = (Double) _queue.poll();
            
            while (curr != null) {
                long currPageNo = curr.longValue();
                // For example, 3.1 gives page 3 with reverse true, and 4.0 gives page 4 with
                // reverse false.
                _listener.onAcquirePage(currPageNo, _pageSize, (curr - currPageNo > 0));
                curr = (Double) _queue.poll();
            }
            
        }
    };
    
    public LookAheadConnector(ListAdapter adapter, LookAheadListener listener) {
        _listener = listener;
        _adapter = adapter;
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        return _adapter.areAllItemsEnabled();
    }

    public void cancelJump() {
        // reload comes first, so the next getView queues both directions around _currPage.
        reload();
        _isJumping = false;
    }
    
    @Override
    public int getCount() {
        return _adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return _adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return _adapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return _adapter.getItemViewType(position);
    }

    public int getPageSize() {
        return _pageSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        View retval = _adapter.getView(position, convertView, parent);
        //If we jumped to here or scrolled in range of the jump item end jumping
        int diff = position - _prevPosition;
        // Jumping ends when the jump row is drawn or scrolling has passed it in the direction of
        // travel; until then no pages are requested.
        if (position == _jumpIndex
                || (diff > 0 && position > _jumpIndex)
                || (diff < 0 && position < _jumpIndex)) {
            _isJumping = false;
        }
        
        if (_listener != null && !_isJumping) {
            long firstPageNo;
            long lastPageNo;
            
            if (_isReloading) {
            	diff = 0;
            	_isReloading = false;
            }
            
            _prevPosition = position;
            // With page size 20 and look-ahead 1, position 45 is page 2, so firstPageNo is 4 and
            // lastPageNo is 0. Both are exclusive, which queues forward up to page 3 and backward
            // down to page 1.
            _currPage = position / _pageSize;
            firstPageNo = _currPage + _lookAhead + 1;
            lastPageNo = _currPage - _lookAhead - 1;

            // Moving down sets _revPage to the lower edge without queuing anything, and moving up
            // does the same for _fwdPage, so pages are requested again when the window returns
            // over them. A diff of 0, as after reload, fills both sides.
            if (diff > 0) {
            	_revPage = lastPageNo;
            	while (_fwdPage < firstPageNo) {
                    _queue.add(_fwdPage + 0.0);
                    _fwdPage++;
                }
            }
            else if (diff < 0) {
            	_fwdPage = firstPageNo;
            	while (_revPage > lastPageNo) {
                    _queue.add(_revPage + 0.1);
                    _revPage--;
                }
            }
            else {
            	while (_fwdPage < firstPageNo) {
                    _queue.add(_fwdPage + 0.0);
                    _fwdPage++;
                }
                while (_revPage > lastPageNo) {
                    _queue.add(_revPage + 0.1);
                    _revPage--;
                }
            }
            
            // Submitted on every getView that gets this far, even when nothing new was queued; on
            // an empty queue the run does nothing.
            _cachedThreadPool.submit(acquirePage);
        }

        return retval;
    }

    @Override
    public int getViewTypeCount() {
        return _adapter.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return _adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return _adapter.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        return _adapter.isEnabled(position);
    }
    
    /**
     * Centres both bounds on the page of index and stops requests until getView reaches it. For
     * example, index 130 with page size 20 gives _fwdPage 6 and _revPage 5.
     */
    public void jumpToIndex(int index) {
        _jumpIndex = index;
        _prevPosition = _jumpIndex;
        _fwdPage = _jumpIndex / _pageSize;
        _currPage = _fwdPage;
        _revPage = _fwdPage - 1;
        _isJumping = true;
        _isReloading = false;
    }

    /**
     * Keeps only one wrapper registered on the inner adapter, so a new observer replaces the
     * previous one.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    	if (_dataObserver != null) {
    		_adapter.unregisterDataSetObserver(_dataObserver);
    	}
    	_dataObserver = new LookAheadDataSetObserver(observer);
    	_adapter.registerDataSetObserver(_dataObserver);    		
    }
    
    /**
     * Restarts requests from the current page outward, since the next getView treats the movement
     * as 0.
     */
    public void reload() {
    	_fwdPage = _currPage;
    	_revPage = _fwdPage - 1;
    	_isReloading =true;
    }
    
    public void reset() {
        _prevPosition = 0;
        _fwdPage = 0;
        _revPage = -1;
        _currPage = 0;
        _isJumping = false;
        _isReloading = false;
    }

    public void setLookAhead(int lookAhead) {
        _lookAhead = lookAhead;
    }

    public void setPageSize(int pageSize) {
        _pageSize = pageSize;
    }

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (_dataObserver != null) {
			_adapter.unregisterDataSetObserver(_dataObserver);
		}
		_dataObserver = null;
	}

	class LookAheadDataSetObserver extends DataSetObserver {
		private DataSetObserver _observer = null;
		
		LookAheadDataSetObserver(DataSetObserver observer) {
			_observer = observer;
		}
		
		@Override
		public void onChanged() {
			reload();
			if (_observer != null) {
				_observer.onChanged();
			}
		}
		
		@Override
		public void onInvalidated() {
			reload();
			if (_observer != null) {
				_observer.onInvalidated();
			}
		}
	}
	
    /**
     * Called on pool threads, not the UI thread, with the page size in effect when the run
     * happens.
     */
    public interface LookAheadListener {
    	void onAcquirePage(long page, int pageSize, boolean reverse);
    }

}
