/*
 * Edits a Quartz cron expression as six separate fields, previews its next twenty fire times and
 * hands the assembled expression back to the calling form. beforeBindData splits an expression
 * passed in the show parameters into the fields. Every field change rebuilds the expression from
 * the model and refreshes the preview in the desc code editor. afterDoOperation returns the
 * expression to the parent only when it is valid. The preview starts from a custom start time and
 * stops at a custom end time when those are given.
 */
package kd.isc.iscb.formplugin.common;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

import org.quartz.CronExpression;

public class CronExpressionFormPlugin extends AbstractFormPlugin implements Const {
	/** 秒 */
	private static final String SECOND = "second";
	/** 分钟 */
	private static final String MINUTE = "minute";
	/** 小时 */
	private static final String HOUR = "hour";
	/** 日 */
	private static final String DAY = "day";
	/** 月 */
	private static final String MONTH = "month";
	/** 周（天） */
	private static final String WEEK = "week";

	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		String cron = (String) this.getView().getFormShowParameter().getCustomParam(CRON_EXPR);
		if (!StringUtil.isEmpty(cron) && CronExpression.isValidExpression(cron)) {
			// Runs of spaces are collapsed so that split yields one token per field; for example
			// "0  0 12 * * ?" becomes six tokens, and only the first six tokens are copied.
			cron = cron.replaceAll(" {2,}", " ");
			String[] split = cron.split(" ");
			this.getModel().setValue(SECOND, split[0]);
			this.getModel().setValue(MINUTE, split[1]);
			this.getModel().setValue(HOUR, split[2]);
			this.getModel().setValue(DAY, split[3]);
			this.getModel().setValue(MONTH, split[4]);
			this.getModel().setValue(WEEK, split[5]);
		}
		this.showRecent20Plans();
	}

	/**
	 * Any completed operation returns the expression, but buildCron throws when it is invalid, so
	 * in that case nothing reaches the parent.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		params.put(CRON_EXPR, this.buildCron());
		this.getView().returnDataToParent(params);
	}

	private String buildCron() {
		String cronExpression = this.getExpression();
		if (CronExpression.isValidExpression(cronExpression))
			return cronExpression;
		throw new KDBizException("表格内填写内容解析的cron表达式非法，无法返回cron表达式。");
	}

	private String getExpression() {
		// String.valueOf on the first term makes the chain a string concatenation; an unset field
		// appears as "null", which makes the expression fail validation.
		return String.valueOf(this.getModel().getValue(SECOND)) + ' '
				+ this.getModel().getValue(MINUTE) + ' '
				+ this.getModel().getValue(HOUR) + ' '
				+ this.getModel().getValue(DAY) + ' '
				+ this.getModel().getValue(MONTH) + ' '
				+ this.getModel().getValue(WEEK);
	}

	public void propertyChanged(PropertyChangedArgs e) {
		this.showRecent20Plans();
	}
	
	private void showRecent20Plans() {
		String expression = this.getExpression();
		String recent20PlansDesc;
		if (CronExpression.isValidExpression(expression)) {
			recent20PlansDesc = this.getRecent20PlansDesc(expression);
		} else {
			recent20PlansDesc = "表格内填写内容解析的Cron表达式:" + expression + "非法，无法计算，请参考上方tips规则更改...";
		}
		CodeEdit codeEdit = (CodeEdit) this.getView().getControl("desc");
		codeEdit.setText(recent20PlansDesc);
	}

	private String getRecent20PlansDesc(String cron) {
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = this.getStartDate();
			// Each pass starts from the previous fire time, so the loop walks forward through
			// twenty successive times. An exception ends the list after the lines already written,
			// and its message is appended.
			for (int i = 1; i <= 20; i++) {
				CronExpression cronExe = new CronExpression(cron);
				date = cronExe.getNextValidTimeAfter(date);
				this.checkDateIsExpired(date, i, format);
				sb.append('第').append(i).append("次：").append(format.format(date)).append('\n');
			}
		} catch (Exception e) {
			sb.append(StringUtil.getCascadeMessage(e));
		}
		return sb.toString();
	}

	private Date getStartDate() {
		Timestamp start = D.t(this.getView().getFormShowParameter().getCustomParam(START_TIME));
		// A missing start time, or one that is already in the past, falls back to the current
		// time.
		if (start == null || start.getTime() < System.currentTimeMillis()) {
			return new Date();
		}
		return start;
	}

	private void checkDateIsExpired(Date date, int i, SimpleDateFormat format) {
		Timestamp end_time = D.t(this.getView().getFormShowParameter().getCustomParam(END_TIME));
		if (end_time == null) {
			return;
		}
		// A null or non-positive end time means there is no limit. Otherwise, if for example the
		// third time falls after the end, the message reports that the task stops after 2 runs.
		if (end_time.getTime() > 0L) {
			if (date.getTime() > end_time.getTime()) {
				throw new IscBizException("根据调度计划计算，第" + i + "次执行时间是" + format.format(date) + ",\n"
						+ "大于结束时间" + D.t(end_time) + "，当前任务将在"
						+ "执行" + (i - 1) + "次后停止。");
			}
		}
	}
}
