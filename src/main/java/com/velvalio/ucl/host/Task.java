/*
 * Represents one step of a task sequence held by a ControlSet, as a node in a doubly linked list
 * whose parameters hold a target id, an action, a delay and the id of the following task. Sequence
 * numbers flow down the chain through setSequenceNumber, and the task numbered 1 registers itself
 * with the control set as the head. Edit forms and execution views are built recursively from a
 * task down to the end of the chain. Execution starts at the head, which opens a progress dialog
 * and runs the chain on a background Executer. Saving writes followers first so each task can
 * store its successor's id, and loading follows those ids back.
 */
package com.velvalio.ucl.host;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvalio.ucl.R;
import com.velvalio.ucl.api.VelvalioAdapter;
import com.velvalio.ucl.api.SpinnerParameter;
import com.velvalio.ucl.api.TextParameter;

public class Task extends Configuration {
	
	private ControlSet controlset;
	/**
	 * 1-based position in the chain; 0 means the task is not part of a sequence, which execute and
	 * getEditForm treat specially.
	 */
	private int sequenceNumber;
	/**
	 * Passed to controlset.setSequence by the head and handed to every task created by insertTask
	 * or load, so all tasks of one chain share it.
	 */
	private int flag;
	/**
	 * Links are set one side at a time by the setters, so every relinking step must update both
	 * neighbours itself.
	 */
	private Task next, previous;
	private static final String T_ACTION = "Action";
	private static final String T_DELAY = "Delay (s)";
	private static final String T_TARGET_ID = "Target/Device";
	/**
	 * Holds the following task's id as a string, or "-1" at the end of the chain; hidden from the
	 * edit form.
	 */
	private static final String T_NEXT_ID = "Next Task";
	/**
	 * Only set once an edit form is built; null before that, which setSequenceNumber checks.
	 */
	private TextView sequenceNumberView;
	/**
	 * Progress row of this task in the execution dialog, replaced each time getSequenceExecView
	 * runs; executeOnce with a delay reads its progress bar, so that view must be built first.
	 */
	private LinearLayout execView;
	/**
	 * Created in getSequenceExecView; executeOnce messages it after a successful command to turn
	 * this task's row green.
	 */
	private Handler updateExecView;
	
	private static final long serialVersionUID = 1L;
	
	public Task(Context context, ControlSet cs, int flag) {
		super(TYPE_TASK, context);
		controlset = cs;
		previous = next = null;
		sequenceNumber = 0;//not set;
		this.flag = flag;
		// The target spinner stores the selected item's id rather than its label, which is why the
		// value is later parsed with Long.valueOf.
		defineParameter(T_TARGET_ID, new SpinnerParameter(controlset.getTargetList().getAdapter(R.layout.spinner_item, true), true));
		((SpinnerParameter)get(T_TARGET_ID)).setStoreId(true);
		// Placeholder entry only; the real action list is set when a target is selected in the
		// edit form.
		defineParameter(T_ACTION, new SpinnerParameter(true, new String[]{""})); // dummy init
		defineParameter(T_DELAY, new TextParameter("0", true, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)); 
		defineParameter(T_NEXT_ID, new TextParameter("-1", true));
		get(T_NEXT_ID).setHidden(true);
	}
	
	private void executeOnce(boolean withDelay) throws Exception {
		// A non-numeric stored target id makes Long.valueOf throw NumberFormatException here.
		final Target t = controlset.getTargetList().getSession(Long.valueOf(getValue(T_TARGET_ID)));
		t.executeWhenProfileIsReady( new Runnable() {
			public void run(){
				try {
					t.execute(getValue(T_ACTION));
					updateExecView.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		if (withDelay) {
			// A missing, empty, zero or negative delay fills the progress bar at once instead of
			// waiting.
			if ((getValue(T_DELAY)==null) || getValue(T_DELAY).equals("") || (Double.valueOf(getValue(T_DELAY))<=0)) { // no delay specified
				((ProgressBar)execView.findViewById(R.id.progress)).setProgress(100);
			} else {
				// Steps through the delay in 100 ms slices matching the bar maximum set in
				// getSequenceExecView; a delay of 1.5 runs i = 0, 100, …, 1500, 16 slices and
				// about 1.6 s of sleep.
				for (int i=0; i<=1000*Double.valueOf(getValue(T_DELAY)); i+=100) {
					((ProgressBar)execView.findViewById(R.id.progress)).setProgress(i);
					Thread.sleep(100); // wait 100ms
				}
			}
		}
	}
	
	/**
	 * A task with number 0 only reports an error; the head opens the execution dialog, while any
	 * other task runs its command and delay on the calling thread and then recurses into its
	 * successor.
	 */
	public void execute() throws Exception {
		if (this.sequenceNumber==0) {
			VelvalioActivity.errorMessage(getContext(), "Sequence not defined");
		} else {
			// Copies the edit form's values into the parameters so the values used below match the
			// form.
			readForm();
			if (this.sequenceNumber==1) { // head of sequence
				showExecDialog();
			} else {
				executeOnce(true); // include Delay 
				if (next!=null) next.execute();
			}
		}
	}
	
	private void showExecDialog() {
		// The dialog shows rows for this task and every follower; its second button reopens the
		// dialog, starting a new run.
		VelvalioActivity.showBasicDialog(getContext(), getSequenceExecView(null), "Executing sequence", "Done",
				"Restart sequence",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Reopens the dialog, whose background Executer runs the chain again
							// from this task, as the Execute button does.
							showExecDialog(); // re-run the sequence
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
		});
		// Started after the dialog is built so execView and updateExecView exist before
		// executeOnce uses them.
		new Executer().execute();
	}
	
	/**
	 * Builds a string sequence view ready to be executed
	 * @param parent layout group to add this view into, otherwise a new scroll view is created and returned
	 * @return a scrollview containing a linearlayout containing the builds views, or the view built for this task
	 */
	private View getSequenceExecView(ViewGroup parent) {
		updateExecView = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		    	if (execView!=null) {
		    		((TextView)execView.findViewById(R.id.text1)).setTextColor(Color.GREEN);
		    		execView.requestFocus();
		    	}
		    }
		};
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
		execView = (LinearLayout) inflater.inflate(R.layout.sequence_exec_item, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = 5;
		lp.rightMargin = 5;
		execView.setLayoutParams(lp);
		((TextView)execView.findViewById(R.id.text1)).setText(""+controlset.getTargetList().getSession(Long.valueOf(getValue(T_TARGET_ID))).getDescription() + ": " + getValue(T_ACTION));
		((TextView)execView.findViewById(R.id.text1)).setTextColor(Color.WHITE);
		// The bar maximum is the delay in milliseconds, e.g. 2.5 gives 2500; without a delay it is
		// 100, which executeOnce then sets in one step.
		if ((getValue(T_DELAY)==null) || getValue(T_DELAY).equals("") || (Double.valueOf(getValue(T_DELAY))<=0)) { // no delay specified
			((ProgressBar)execView.findViewById(R.id.progress)).setMax(100);
		} else {
			((ProgressBar)execView.findViewById(R.id.progress)).setMax((int) (1000*Double.valueOf(getValue(T_DELAY))));
		}		
		((ImageButton)execView.findViewById(R.id.resend)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Runs on the UI thread with no delay, so no sleep happens here.
					executeOnce(false); // resend command ignoring delay
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The first call wraps all rows in a scrolling vertical layout; recursive calls for
		// followers append their rows to that same layout.
		if (parent==null) {
			ScrollView execlayout = new ScrollView(getContext());
			LinearLayout sequenceview = new LinearLayout(getContext());
			sequenceview.setOrientation(LinearLayout.VERTICAL);
			sequenceview.addView(execView);
			if (next!=null) next.getSequenceExecView(sequenceview);
			execlayout.addView(sequenceview);
			return execlayout;
		} else {
			parent.addView(execView);
			if (next!=null) next.getSequenceExecView(parent);
			return execView;
		}
	}
	
	/**
	 * Renumbers this task and, recursively, every follower with consecutive numbers, so setting 1
	 * on the head of three tasks yields 1, 2, 3.
	 */
	public void setSequenceNumber(int number) {
		sequenceNumber = number;
		if (sequenceNumberView!=null) sequenceNumberView.setText(""+sequenceNumber+"/   "+getValue(T_ACTION));
		if (next!=null) next.setSequenceNumber(sequenceNumber+1);
		if (sequenceNumber==1) controlset.setSequence(flag, this);
	}
	
	public void setNextTask(Task nextTask) {
		next = nextTask;
	}
	
	public void setPreviousTask(Task previousTask) {
		previous = previousTask;
	}

	/**
	 * Splices a new task between this one and its old successor, then renumbers from the new task
	 * so every later task shifts up by one.
	 */
	private void insertTask() {
		Task nextnext = next;
		next = new Task(getContext(), controlset, flag);
		next.setPreviousTask(this);
		if (nextnext!=null) {
			next.setNextTask(nextnext); // assign the following task to this new task
			nextnext.setPreviousTask(next);
		}
		next.setSequenceNumber(this.sequenceNumber+1);
	}
	
	@Override
	public boolean delete() {
		if (previous==null && next==null) {
			sequenceNumber = 0;
			setId(-1);
			return true;
		}
		if (previous != null) previous.setNextTask(next);
		if (next != null) {
			next.setPreviousTask(previous);
			next.setSequenceNumber(this.sequenceNumber); // asign same seq number than the deleted task
		}
		return super.delete();
	}
	
	@Override
	public boolean load(long id) {
		// Own parameters are loaded first so T_NEXT_ID is known; each successor is then created,
		// numbered one higher and loaded recursively, and any failure makes the result false.
		boolean res = super.load(id);
		long nextTaskId = Long.valueOf(getValue(T_NEXT_ID));
		if (nextTaskId>-1) {
			next = new Task(getContext(), controlset, flag);
			next.setSequenceNumber(this.sequenceNumber+1);
			res = (res && next.load(nextTaskId));
			next.setPreviousTask(this);
		}
		return res;
	}
	
	@Override
	public boolean saveAsChild(long parent) throws Exception {
		boolean res = true;
		// Number 0 means the sequence was emptied, so only the control set is saved.
		if (sequenceNumber==0) { // delete sequence
			controlset.save();
		} else {
			// For a non-head task saved with parent -1, the predecessor is saved first, so saving
			// works back toward the head.
			if ((sequenceNumber!=1) && (parent==-1) && previous!=null) previous.saveAsChild(parent); // ensures saving from the beginning of list
			if (next!=null) {
				// Followers are saved first with parent -200 so next.getId() is known before this
				// task records it in T_NEXT_ID.
				res = next.saveAsChild(-200);
				setValue(T_NEXT_ID, ""+next.getId()); // ankers last part
			} else {
				setValue(T_NEXT_ID, "-1");
			}
			res = res && super.saveAsChild(parent);
			// The control set is saved only from the head and only after the whole chain saved
			// successfully.
			if (sequenceNumber==1 && res) controlset.save(); //save sequence only when everything is saved
		}
		return res;
	}
		
	@Override
	public View getEditForm(Context ctx) {
		return getEditForm(ctx, null, true);
	}
	
	/**
	 * Returns an inflated form of this profile to be used as an edit form
	 */
	private View getEditForm(final Context ctx, ViewGroup parent, final boolean recursive) {
		final LinearLayout form = new LinearLayout(ctx);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setLayoutParams(lp);
		lp.weight = 1;
		lp.gravity = Gravity.CENTER_VERTICAL;
		// Without a sequence the form is just a button that numbers this task 1 and rebuilds the
		// form in place.
		if (sequenceNumber==0) {
			Button btn = new Button(ctx);
			btn.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			btn.setText("Add first task");
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sequenceNumber = 1;
					form.removeAllViews();
					form.addView(getEditForm(ctx));
				}
			});
			form.addView(btn);
			return form;
		} else {
			// update parameter collections in this task
			((SpinnerParameter)get(T_TARGET_ID)).setAdapter(controlset.getTargetList().getAdapter(R.layout.spinner_item, false));	
			// Fills the inherited editForm, which the tag lookups below depend on.
			super.getEditForm(ctx); // inflates form into editForm attribute
			
			LinearLayout header = new LinearLayout(ctx);
			sequenceNumberView = new TextView(ctx);
			final Spinner targetList = (Spinner)editForm.findViewWithTag(T_TARGET_ID);
			final Spinner actionList = (Spinner)editForm.findViewWithTag(T_ACTION);			
			sequenceNumberView.setText(""+sequenceNumber+"/   "+getValue(T_ACTION));
			sequenceNumberView.setTextColor(Color.WHITE);
			sequenceNumberView.setGravity(Gravity.CENTER_HORIZONTAL);
			header.addView(sequenceNumberView, lp);
			header.setBackgroundColor(0xFF162D50);
			
			TaskButton addButton = new TaskButton(getContext(), R.drawable.task_add);
			addButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The new task's form goes directly after this one and is built
					// non-recursively, since the following tasks already have forms.
					int position = ((ViewGroup)(form.getParent())).indexOfChild(form);		
					insertTask();
					((ViewGroup)(form.getParent())).addView(next.getEditForm(ctx, null, false), position+1);
				}
			});
			header.addView(addButton);

			TaskButton deleteButton = new TaskButton(getContext(), R.drawable.task_delete);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					delete();
					ViewGroup vg = (ViewGroup)(form.getParent());
					vg.removeView(form);
					// If this was the only task, delete reset it to number 0, so the "Add first
					// task" form replaces it in the same container.
					if (sequenceNumber==0) vg.addView(getEditForm(ctx));
				}
			});
			header.addView(deleteButton);
			
			TaskButton moveDownButton = new TaskButton(getContext(), R.drawable.task_movedown);
			moveDownButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Swaps with the successor by relinking both neighbours, moves this form one
					// slot down, then renumbers from the former successor with this task's old
					// number; swapping tasks 2 and 3 makes the old 3 become 2 and this task 3.
					if (next!=null) {
						if (previous!=null) previous.setNextTask(next);
						Task nextnext = next.next;
						next.setPreviousTask(previous);
						next.setNextTask(Task.this);
						previous = next;
						next = nextnext;
						if (nextnext!=null) nextnext.setPreviousTask(Task.this);
						
						ViewGroup vg = (ViewGroup)(form.getParent());
						int position = vg.indexOfChild(form)+1;
						// Stores the current field values before the view is detached and
						// reinserted.
						readForm(); // save form into task
						vg.removeView(form);
						vg.addView(form, position);
						previous.setSequenceNumber(sequenceNumber);
					}
				}
			});
			header.addView(moveDownButton);
			
			TaskButton moveUpButton = new TaskButton(getContext(), R.drawable.task_moveup);
			moveUpButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Mirror of moving down: swaps with the predecessor, moves the form one slot
					// up and renumbers from this task with its number minus one.
					if (previous != null) {
						if (next!=null) next.setPreviousTask(previous);
						Task prevprev = previous.previous;
						previous.setPreviousTask(Task.this);
						previous.setNextTask(next);
						next = previous;
						previous = prevprev;
						if (prevprev!=null) prevprev.setNextTask(Task.this);
						
						ViewGroup vg = (ViewGroup)(form.getParent());
						int position = vg.indexOfChild(form)-1;
						readForm(); // save form into task
						vg.removeView(form);
						vg.addView(form, position); // re-insert itself into the viewlist
						setSequenceNumber(sequenceNumber-1); // update sequence numbers from itself
					}
				}
			});
			header.addView(moveUpButton);
			
			TaskButton executeButton = new TaskButton(getContext(), R.drawable.task_execute);
			executeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						showExecDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			header.addView(executeButton);
			
			// Selecting a target stores its id, rebuilds the action list from that target's
			// actions and reselects the stored action where it exists.
			targetList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					setValue(T_TARGET_ID, String.valueOf(id));
					actionList.setAdapter(new VelvalioAdapter(getContext(), R.layout.spinner_item, 
							controlset.getTargetList().getSession(id).getActionList()));
					actionList.setSelection(((VelvalioAdapter)actionList.getAdapter()).getPositionFromValue(getValue(T_ACTION)));
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			actionList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Keeps the stored action and the header label in step with the selection.
					setValue(T_ACTION, actionList.getSelectedItem().toString());
					sequenceNumberView.setText(""+sequenceNumber+"/   "+getValue(T_ACTION));
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			form.addView(header);
			form.addView(editForm);
			// Recursive building puts this and all following forms into one vertical layout; the
			// non-recursive case returns only this task's form.
			if (recursive) { 
				if (parent==null) {// first in list				
					LinearLayout sequenceview = new LinearLayout(getContext());
					sequenceview.setOrientation(LinearLayout.VERTICAL);
					sequenceview.addView(form);
					if (next!=null) next.getEditForm(ctx, sequenceview, true); // recursive call						
					return sequenceview;// return layout containing all the tasks
				} else {
					parent.addView(form);
					if (next!=null) next.getEditForm(ctx, parent, true); // recursive call
					return form; // return layout containing this task
				}
				
			} else return form;
		}
	}

	/**
	 * Runs the head's command and delay off the UI thread, then continues through the chain via
	 * next.execute; errors are printed and the result is always null.
	 */
	private class Executer extends AsyncTask<Void, String, Boolean> {
		@Override
		protected Boolean doInBackground(Void... param) {
			try {
				executeOnce(true); // includes Delay
				if (next!=null) next.execute();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Image button with the shared task button background, used for the header controls.
	 */
	private class TaskButton extends ImageButton {

		public TaskButton(Context context, int imageResourceId) {
			super(context);
			setBackgroundResource(R.drawable.task_button_bg);
			setImageResource(imageResourceId);		
		}
		
	}
	
}
